/*
 * Manages a set of MediaPlayer instances keyed by integer handles, each paired with a
 * VideoHostView that supplies its drawing surface. A player gets a pooled or new MediaPlayer and
 * its listeners at creation, but preparation starts only once the view reports a surface. Play and
 * resume requests made before prepare or surface arrival are kept as pending flags, and the
 * prepared and surface-ready callbacks carry them out. Errors and prepare timeouts retry up to
 * three times before one terminal error is reported. While a player plays, a background thread
 * samples its position every 250 ms and posts progress to the main thread, and audio focus changes
 * pause, resume or duck all players.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频播放器管理器
 * <p>
 * 管理多个 MediaPlayer 实例，处理播放、暂停、进度回调等
 * <p>
 * 特性：
 * 1. MediaPlayer 复用（通过 MediaPlayerPool）
 * 2. 音频焦点管理
 * 3. 进度回调节流
 * 4. 支持 SurfaceView / TextureView
 */
public class VideoPlayer {

    private static final String TAG = "VideoPlayer";
    /**
     * Position in seconds (50 ms) at which the progress loop counts the first frame as rendered
     * for players that get no texture frame callback.
     */
    private static final float FIRST_FRAME_PROGRESS_FALLBACK_SECONDS = 0.05f;
    /**
     * Sleep between progress samples, so each playing player gets at most about four onProgress
     * calls a second.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 250;
    /**
     * Retries allowed per error streak. The error path waits RETRY_DELAY_BASE_MS times the new
     * count: 1000, 2000, then 3000 ms. The count returns to zero only when a first frame is
     * dispatched.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final long RETRY_DELAY_BASE_MS = 1000;
    /**
     * If onPrepared has not fired 30 s after prepareAsync, the timeout runnable either retries at
     * once or reports a terminal error.
     */
    private static final long PREPARE_TIMEOUT_MS = 30000;
    /**
     * recoverSurfaceIfNeeded asks the view to rebuild its surface at most three times per streak,
     * each run 120 ms after it is scheduled. The count resets on surface ready, on attach or
     * visibility, and on an explicit play or resume.
     */
    private static final int MAX_SURFACE_RECOVERY_COUNT = 3;
    private static final long SURFACE_RECOVERY_DELAY_MS = 120;
    /**
     * A single daemon thread runs MediaPlayer teardown one player at a time off the caller's
     * thread. Because it is a daemon, it does not keep the process alive.
     */
    private static final ExecutorService PLAYER_RELEASE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DirichletVideoRelease");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 播放器信息
     */
    public static class PlayerInfo {
        /**
         * Set to null by releasePlayerInfo, so code reached after release checks released before
         * touching it.
         */
        MediaPlayer player;
        boolean prepared;
        /**
         * True from setDataSource until reset. needsSurface reads it, and play prepares again when
         * it is false and a surface is ready.
         */
        boolean dataSourceSet;
        boolean playing;
        /**
         * Marks players that pauseAllInternal paused or held back, so resumeAllInternal restarts
         * only those.
         */
        boolean wasPlayingBeforePause;
        /**
         * The volatile flags here are also read by the progress thread, off the main thread. Once
         * released is true, listeners, queued runnables and progress posts do nothing.
         */
        volatile boolean released;
        /**
         * pendingPlay queues a plain start for when the player is prepared and has a surface.
         * pendingResume queues a seek-to-current-position then start, and is set when a surface
         * loss interrupted playback.
         */
        boolean pendingPlay;
        boolean pendingResume;
        boolean looping;
        /**
         * The level the caller asked for. setAllVolume caps it: a player set to 0.5 plays at 0.5
         * on focus gain and at 0.2 while ducked.
         */
        float volume = 1.0f;
        int videoWidth;
        int videoHeight;
        volatile boolean firstFrameRendered;
        boolean useTextureView;
        /**
         * A progress thread keeps looping only while it is still the thread stored in
         * progressThread. Replacing or clearing that field ends the old loop even if its interrupt
         * is missed.
         */
        volatile boolean stopProgressUpdates;
        volatile Thread progressThread;
        /**
         * Counts retries since the last first frame. Both the error listener and the prepare
         * timeout compare it with MAX_RETRY_COUNT.
         */
        int retryCount;
        /**
         * Set from an error until retryPlayback resets the player. Further errors in that window
         * are ignored, and position and duration read as 0.
         */
        boolean recoveringFromError;
        /**
         * Once set, no retry, start, progress or callback runs again for this player. No code path
         * clears it.
         */
        volatile boolean terminalErrorReported;
        boolean surfaceReady;
        /**
         * Its generation lets the surface callbacks tell current events from stale ones.
         */
        VideoHostView videoView;
        String url;
        /**
         * Each queued runnable is kept so it can be removed from the main handler before it is
         * replaced and on release.
         */
        Runnable prepareTimeoutRunnable;
        Runnable retryRunnable;
        Runnable surfaceRecoveryRunnable;
        int surfaceRecoveryCount;

        private PlayerInfo() {
        }
    }

    /**
     * 进度回调接口
     */
    public interface ProgressCallback {
        /**
         * Position and duration are in seconds, converted from MediaPlayer milliseconds.
         */
        void onProgress(int id, float position, float duration);
    }

    /**
     * 完成回调接口
     */
    public interface CompleteCallback {
        void onComplete(int id);
    }

    /**
     * 错误回调接口
     */
    public interface ErrorCallback {
        /**
         * what is the MediaPlayer error code, or -1 for failures detected by this class itself.
         */
        void onError(int id, int what, String message);
    }

    /**
     * 准备完成回调接口
     */
    public interface PreparedCallback {
        void onPrepared(int id);
    }

    public interface FirstFrameCallback {
        void onFirstFrame(int id);
    }

    public interface SizeCallback {
        void onSize(int id, int width, int height);
    }

    public interface RetryCallback {
        /**
         * code is the MediaPlayer error code, or -1 for a prepare timeout.
         */
        void onRetry(int id, int code, String msg);
    }

    private final Context mContext;
    private final Handler mMainHandler;
    private final AudioManager mAudioManager;

    /**
     * Maps handles to player state. Access is guarded by synchronizing on the array itself.
     * destroy and releaseAll remove entries.
     */
    private final SparseArray<PlayerInfo> mPlayers = new SparseArray<>();
    /**
     * Handles start at 1 and only grow. allocateHandle and createInternal share this counter, so
     * handles are not handed out twice.
     */
    private final AtomicInteger mHandleGenerator = new AtomicInteger(1);

    // 是否已获取音频焦点
    private boolean mHasAudioFocus = false;

    // 音频焦点回调
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    // 回调
    private ProgressCallback mProgressCallback;
    /**
     * Callbacks are plain fields, read on whichever thread fires the event. Set them before
     * creating players so early events such as onPrepared are not missed.
     */
    private CompleteCallback mCompleteCallback;
    private ErrorCallback mErrorCallback;
    private PreparedCallback mPreparedCallback;
    private FirstFrameCallback mFirstFrameCallback;
    private SizeCallback mSizeCallback;
    private RetryCallback mRetryCallback;

    /**
     * All deferred work, including retries, timeouts, surface recovery and progress delivery, runs
     * through a handler on the main looper.
     */
    public VideoPlayer(Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 音频焦点监听
        mAudioFocusListener = focusChange -> {
            // Regaining focus restores every player's own volume and resumes those paused by a
            // loss. Ducking lowers every player to at most 0.2.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mHasAudioFocus = true;
                    setAllVolume(1.0f);
                    resumeAllInternal();
                    break;
                // A permanent loss pauses everything and also gives focus up, so the next audible
                // start requests it again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    mHasAudioFocus = false;
                    pauseAllInternal(true);
                    break;
                // A transient loss pauses but keeps mHasAudioFocus set, relying on a later GAIN to
                // resume the paused players.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseAllInternal(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setAllVolume(0.2f);
                    break;
            }
        };

        // Asks the pool to pre-create two players a second after construction, outside the
        // constructor's own work.
        mMainHandler.postDelayed(() -> MediaPlayerPool.getInstance().warmUp(2), 1000);
    }

    private VideoHostView createVideoView(boolean useTextureView) {
        return new VideoHostView(mContext, useTextureView);
    }

    /**
     * Returns null for unknown, released or view-less handles, where getView returns whatever view
     * is stored.
     */
    public View acquireViewForMount(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released || info.videoView == null) {
                return null;
            }
            return info.videoView;
        }
    }

    private int createInternal(String src, boolean useTextureView) {
        int handle = mHandleGenerator.getAndIncrement();
        createWithHandle(handle, src, useTextureView);
        return handle;
    }

    /**
     * Reserves a handle without creating a player; pass it to createForHandle later. Until then,
     * lookups for that handle find nothing and return early.
     */
    public int allocateHandle() {
        return mHandleGenerator.getAndIncrement();
    }

    public void createForHandle(int handle, String src, boolean useTextureView) {
        createWithHandle(handle, src, useTextureView);
    }

    /**
     * 创建 SurfaceView 播放器
     *
     * @param src 视频源路径
     * @return 播放器 ID
     */
    public int create(String src) {
        return createInternal(src, false);
    }

    /**
     * 创建 TextureView 播放器
     *
     * @param src 视频源路径
     * @return 播放器 ID
     */
    public int createWithTextureView(String src) {
        return createInternal(src, true);
    }

    /**
     * Builds the state, view and MediaPlayer before publishing them in the map, so lookups never
     * see a half-built player. No data source is set here; preparation waits for the view to
     * report a surface.
     */
    private void createWithHandle(int handle, String src, boolean useTextureView) {
        PlayerInfo info = new PlayerInfo();
        info.url = src;
        info.useTextureView = useTextureView;
        info.videoView = createVideoView(useTextureView);
        // Texture views reset first-frame visibility, so the video is shown only when
        // dispatchFirstFrameRendered calls revealFirstFrame.
        if (useTextureView) {
            info.videoView.resetFirstFrameVisibility();
        }

        MediaPlayerPool pool = MediaPlayerPool.getInstance();
        info.player = pool.acquire();
        // When the pool hands back nothing, a fresh player is created instead.
        if (info.player == null) {
            info.player = new MediaPlayer();
        }

        // Matches the player to the default PlayerInfo.volume of 1.0.
        info.player.setVolume(1.0f, 1.0f);
        setupPlayerListeners(handle, info);
        setupSurfaceCallbacks(handle, info);

        synchronized (mPlayers) {
            mPlayers.put(handle, info);
        }
    }

    private void setupPlayerListeners(int handle, PlayerInfo info) {
        // Every listener first drops events for released or terminally failed players, since the
        // native player can still deliver them.
        info.player.setOnPreparedListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }

            // Cancels the 30 s timeout so it cannot retry a player that has already prepared.
            cancelPrepareTimeout(info);
            info.prepared = true;
            setVideoSize(handle, info, mp.getVideoWidth(), mp.getVideoHeight());

            if (mPreparedCallback != null) {
                mPreparedCallback.onPrepared(handle);
            }

            // Starts only when play was requested and a surface exists. Otherwise pendingPlay
            // stays set and handleSurfaceReady or play acts on it later.
            if (info.pendingPlay && info.surfaceReady) {
                info.pendingPlay = false;
                startPlayback(handle, info);
            }
        });

        info.player.setOnCompletionListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }

            // Looping is done by hand in this listener: playback restarts from 0 and the complete
            // callback is not sent while looping is on.
            if (info.looping) {
                try {
                    mp.seekTo(0);
                    mp.start();
                } catch (Exception e) {
                    reportTerminalPlaybackError(handle, info, -1, "Failed to restart looping playback", e);
                }
                return;
            }

            info.playing = false;
            stopProgressUpdates(info);

            if (mCompleteCallback != null) {
                mCompleteCallback.onComplete(handle);
            }
        });

        info.player.setOnErrorListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return true;
            }

            cancelPrepareTimeout(info);
            // An error arriving while a retry is already queued is swallowed, so one failure
            // schedules only one retry.
            if (info.recoveringFromError) {
                return true;
            }

            // Records whether playback was wanted, so the retried prepare restarts it through
            // pendingPlay.
            boolean shouldResumePlayback = info.playing
                    || info.pendingPlay
                    || info.pendingResume
                    || info.wasPlayingBeforePause;
            info.recoveringFromError = true;
            info.prepared = false;
            info.playing = false;
            // Resets the first frame so the retried attempt reports its own first frame.
            resetTextureFirstFrame(info);
            info.pendingPlay = shouldResumePlayback;
            info.pendingResume = false;
            stopProgressUpdates(info);

            // Example: the first error sets retryCount to 1 and retries in 1000 ms, and the third
            // retries in 3000 ms. A fourth error with no first frame in between becomes terminal.
            if (info.retryCount < MAX_RETRY_COUNT) {
                notifyRetrying(handle, what, "Error code: " + what + ", extra: " + extra);
                info.retryCount++;
                long delay = RETRY_DELAY_BASE_MS * info.retryCount;
                cancelRetry(info);
                Runnable retryRunnable = () -> {
                    info.retryRunnable = null;
                    if (!info.released && !info.terminalErrorReported) {
                        retryPlayback(handle, info);
                    }
                };
                info.retryRunnable = retryRunnable;
                mMainHandler.postDelayed(retryRunnable, delay);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }

            reportTerminalPlaybackError(handle, info, what, "Error code: " + what + ", extra: " + extra, null);
            return true;
        });

        info.player.setOnInfoListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return false;
            }

            // Rendering start is one of three first-frame sources, with texture frames and the
            // progress fallback. dispatchFirstFrameRendered lets only the first of them count.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                dispatchFirstFrameRendered(handle, info, "info");
                return true;
            }

            return false;
        });

        info.player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }

            setVideoSize(handle, info, width, height);
        });
    }

    private void setupSurfaceCallbacks(int handle, PlayerInfo info) {
        // Each callback first checks the generation, so events from a view surface that has since
        // been replaced or released are ignored.
        info.videoView.setSurfaceListener(new VideoHostView.SurfaceListener() {
            @Override
            public void onHostAttached(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // Attach with no surface yet restarts recovery with a fresh budget, but only for a
                // player that already needs a surface.
                if (needsSurface(info) && !info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onHostDetached(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(handle, info, generation);
            }

            @Override
            public void onHostVisible(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // Becoming visible without a surface starts recovery the same way as attach does.
                if (needsSurface(info) && !info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onSurfaceReady(int generation, Surface surface) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // The Surface and SurfaceHolder paths differ only in how the player gets its
                // output; both end in handleSurfaceReady.
                info.player.setSurface(surface);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceHolderReady(int generation, SurfaceHolder holder) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                info.player.setDisplay(holder);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceLost(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(handle, info, generation);
            }

            @Override
            public boolean onFrameAvailable(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return true;
                }
                // Passes back the result of dispatchFirstFrameRendered. It is false while the
                // player is not yet prepared, playing and surface-ready.
                return dispatchFirstFrameRendered(handle, info, "texture");
            }
        });
    }

    private boolean isCurrentVideoView(PlayerInfo info, int generation) {
        return info != null && !info.released && info.videoView != null
                && info.videoView.getGeneration() == generation;
    }

    /**
     * A player with no data source and no queued play or resume does not need a surface, so
     * surface recovery skips it.
     */
    private boolean needsSurface(PlayerInfo info) {
        return info.dataSourceSet || info.prepared || info.pendingPlay || info.pendingResume;
    }

    /**
     * Sets the data source, stores and arms the timeout, then starts asynchronous prepare. The
     * runnable is stored first, so it is in place when onPrepared cancels it.
     */
    private void prepareWithTimeout(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            info.player.setDataSource(RustResolvedAsset.mediaDataSource(info.url));
            info.dataSourceSet = true;
            Runnable prepareTimeoutRunnable = () -> {
                if (!info.prepared && !info.released && !info.terminalErrorReported) {
                    // A timeout retries at once, without the growing delay the error listener
                    // uses.
                    if (info.retryCount < MAX_RETRY_COUNT) {
                        notifyRetrying(handle, -1, "Prepare timeout");
                        info.retryCount++;
                        retryPlayback(handle, info);
                    } else {
                        reportTerminalPlaybackError(handle, info, -1, "Prepare timeout", null);
                    }
                }
            };
            info.prepareTimeoutRunnable = prepareTimeoutRunnable;
            mMainHandler.postDelayed(prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
            info.player.prepareAsync();
        } catch (Exception e) {
            // Any exception from setDataSource or prepareAsync is terminal, with no retry.
            reportTerminalPlaybackError(handle, info, -1, "Failed to set data source", e);
        }
    }

    /**
     * The first surface starts preparation, and once prepared any queued play or resume runs.
     * Example: play before the surface exists sets pendingPlay; the surface arrives and prepare
     * starts; onPrepared then sees pendingPlay with surfaceReady and starts playback.
     */
    private void handleSurfaceReady(int handle, PlayerInfo info) {
        if (info.terminalErrorReported) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryCount = 0;
        info.surfaceReady = true;
        // url is null only after release.
        if (!info.dataSourceSet && info.url != null) {
            prepareWithTimeout(handle, info);
            return;
        }
        // Prepare is still in flight, and onPrepared will act on the pending flags.
        if (!info.prepared) {
            return;
        }
        if (info.pendingPlay || info.pendingResume) {
            // When both flags are set, resume is chosen, which seeks to the current position
            // before start.
            boolean resume = info.pendingResume;
            info.pendingPlay = false;
            info.pendingResume = false;
            if (resume) {
                resumePlayback(handle, info);
            } else {
                startPlayback(handle, info);
            }
        }
    }

    private void handleSurfaceLost(int handle, PlayerInfo info, int generation) {
        resetTextureFirstFrame(info);
        // With no ready surface and no playback there is nothing to pause, so only recovery is
        // attempted.
        if (!info.surfaceReady && !info.playing) {
            scheduleSurfaceRecovery(handle, info, generation);
            return;
        }
        info.surfaceReady = false;
        // Playback is paused and marked pendingResume, so the next surface continues it.
        if (info.playing) {
            try {
                info.player.pause();
            } catch (Exception ignored) {
                // ignore pause failure during surface loss
            }
            info.pendingResume = true;
            info.playing = false;
            stopProgressUpdates(info);
        }
        scheduleSurfaceRecovery(handle, info, generation);
    }

    private void scheduleSurfaceRecovery(int handle, PlayerInfo info, int generation) {
        // Only SurfaceView players are recovered; a TextureView player waits for its own surface
        // callback.
        if (info.useTextureView || info.released || info.terminalErrorReported) {
            return;
        }
        if (!needsSurface(info) || !isCurrentVideoView(info, generation) || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        // A new schedule replaces any queued one, so at most one recovery runnable is pending per
        // player.
        cancelSurfaceRecovery(info);
        Runnable surfaceRecoveryRunnable = () -> {
            info.surfaceRecoveryRunnable = null;
            recoverSurfaceIfNeeded(handle, info, generation);
        };
        info.surfaceRecoveryRunnable = surfaceRecoveryRunnable;
        mMainHandler.postDelayed(surfaceRecoveryRunnable, SURFACE_RECOVERY_DELAY_MS);
    }

    /**
     * An explicit play or resume gives surface recovery a fresh budget of three attempts.
     */
    private void recoverSurfaceForExplicitPlayback(int handle, PlayerInfo info, String reason) {
        if (info == null || info.released || info.terminalErrorReported || info.useTextureView || info.videoView == null) {
            return;
        }
        info.surfaceRecoveryCount = 0;
        scheduleSurfaceRecovery(handle, info, info.videoView.getGeneration());
    }

    private void recoverSurfaceIfNeeded(int handle, PlayerInfo info, int generation) {
        if (info.released || info.terminalErrorReported || info.useTextureView || info.surfaceReady
                || !isCurrentVideoView(info, generation) || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        // After three attempts without a surface, recovery stops until attach, visibility or an
        // explicit play resets the count. Example: attempts 1 to 3 each reschedule 120 ms later,
        // and the fourth run returns here.
        if (info.surfaceRecoveryCount >= MAX_SURFACE_RECOVERY_COUNT) {
            return;
        }

        info.surfaceRecoveryCount++;
        info.videoView.recoverSurface();

        // The follow-up reads the view's current generation rather than the captured one, so it
        // stays valid if recoverSurface changed it.
        if (isCurrentVideoView(info, info.videoView.getGeneration())
                && info.videoView.isAttachedToWindow()
                && !info.surfaceReady) {
            scheduleSurfaceRecovery(handle, info, info.videoView.getGeneration());
        }
    }

    /**
     * Each call has its own try, so a failure clearing the display does not skip clearing the
     * surface.
     */
    private void clearPlayerSurface(MediaPlayer player) {
        try {
            player.setDisplay(null);
        } catch (Throwable ignored) {
            // ignore native release boundary mismatches during cleanup
        }
        try {
            player.setSurface(null);
        } catch (Throwable ignored) {
            // ignore native release boundary mismatches during cleanup
        }
    }

    /**
     * Listeners are cleared before the player goes back to the pool, so closures that hold this
     * PlayerInfo cannot fire for a later user.
     */
    private void clearPlayerCallbacks(MediaPlayer player) {
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable ignored) {
            // ignore native release boundary mismatches during cleanup
        }
    }

    /**
     * Views may only be changed on the main thread, so from any other thread the detach is posted
     * there.
     */
    private void detachVideoView(View videoView) {
        if (videoView == null) {
            return;
        }
        Runnable detachRunnable = () -> {
            if (videoView instanceof VideoHostView) {
                ((VideoHostView) videoView).release();
            }
            videoView.setOnClickListener(null);
            videoView.setOnTouchListener(null);
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detachRunnable.run();
        } else {
            mMainHandler.post(detachRunnable);
        }
    }

    /**
     * Runs on the release thread: callbacks are cleared, then the surface, then the pool takes the
     * player back. If any step throws, the pool is asked to force-release it instead.
     */
    private void releasePlayerAsync(MediaPlayer player) {
        PLAYER_RELEASE_EXECUTOR.execute(() -> {
            try {
                clearPlayerCallbacks(player);
                clearPlayerSurface(player);
                MediaPlayerPool.getInstance().release(player);
            } catch (Throwable ignored) {
                MediaPlayerPool.getInstance().forceRelease(player);
            }
        });
    }

    /**
     * Each cancel helper removes its queued runnable and nulls the field, so repeated calls do
     * nothing more.
     */
    private void cancelPrepareTimeout(PlayerInfo info) {
        if (info.prepareTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(info.prepareTimeoutRunnable);
            info.prepareTimeoutRunnable = null;
        }
    }

    private void cancelRetry(PlayerInfo info) {
        if (info.retryRunnable != null) {
            mMainHandler.removeCallbacks(info.retryRunnable);
            info.retryRunnable = null;
        }
    }

    private void cancelSurfaceRecovery(PlayerInfo info) {
        if (info.surfaceRecoveryRunnable != null) {
            mMainHandler.removeCallbacks(info.surfaceRecoveryRunnable);
            info.surfaceRecoveryRunnable = null;
        }
    }

    /**
     * Called before retryCount is incremented, from the error listener and the prepare timeout.
     */
    public void notifyRetrying(int handle, int errorCode, String message) {
        if (mRetryCallback != null) {
            mRetryCallback.onRetry(handle, errorCode, message);
        }
    }

    /**
     * reset returns the MediaPlayer to idle without a data source, so dataSourceSet and prepared
     * are cleared to match. Without a ready surface, prepare waits for handleSurfaceReady.
     */
    private void retryPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            boolean pendingPlay = info.pendingPlay;
            info.player.reset();
            info.dataSourceSet = false;
            info.prepared = false;
            resetTextureFirstFrame(info);
            // Clearing this lets errors from the new attempt be handled again.
            info.recoveringFromError = false;
            info.pendingPlay = pendingPlay;

            if (info.surfaceReady) {
                prepareWithTimeout(handle, info);
            }
        } catch (Exception e) {
            info.recoveringFromError = false;
            reportTerminalPlaybackError(handle, info, -1, "Failed to retry playback", e);
        }
    }

    private void resetTextureFirstFrame(PlayerInfo info) {
        if (info == null) {
            return;
        }
        info.firstFrameRendered = false;
        if (info.useTextureView && info.videoView != null) {
            info.videoView.resetFirstFrameVisibility();
        }
    }

    /**
     * Returns true when the event is handled or no longer matters. Returns false when it came too
     * early, so a later source must try again.
     */
    private boolean dispatchFirstFrameRendered(int handle, PlayerInfo info, String reason) {
        if (info == null || info.released || info.terminalErrorReported) {
            return true;
        }
        if (info.firstFrameRendered) {
            return true;
        }
        if (!info.prepared || info.recoveringFromError) {
            return false;
        }

        // For texture views, a frame counts only while playing on a ready surface.
        if (info.useTextureView) {
            if (!info.surfaceReady || !info.playing) {
                return false;
            }
        }

        info.firstFrameRendered = true;
        if (info.videoView != null) {
            info.videoView.revealFirstFrame();
        }
        // A rendered frame ends the error streak, giving the next failure three fresh retries.
        info.retryCount = 0;
        if (mFirstFrameCallback != null) {
            mFirstFrameCallback.onFirstFrame(handle);
        }
        return true;
    }

    /**
     * Called off the main thread, it re-posts itself, so state and the error callback change on
     * one thread. The first report wins and cancels all queued work, so later errors, timeouts and
     * retries do nothing.
     */
    private void reportTerminalPlaybackError(int handle, PlayerInfo info, int code, String msg, Throwable error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> reportTerminalPlaybackError(handle, info, code, msg, error));
            return;
        }
        if (info == null || info.released || info.terminalErrorReported) {
            return;
        }
        info.terminalErrorReported = true;
        info.recoveringFromError = true;
        info.prepared = false;
        info.playing = false;
        resetTextureFirstFrame(info);
        info.pendingPlay = false;
        info.pendingResume = false;
        info.wasPlayingBeforePause = false;
        cancelSurfaceRecovery(info);
        cancelPrepareTimeout(info);
        cancelRetry(info);
        stopProgressUpdates(info);
        if (mErrorCallback != null) {
            mErrorCallback.onError(handle, code, msg);
        }
    }

    private void startPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingPlay = true;
            return;
        }
        // Focus is requested only for audible players, so a muted video does not take audio focus.
        if (info.volume > 0) {
            requestAudioFocus();
        }
        try {
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to start playback", e);
        }
    }

    /**
     * Seeks to the position the player already reports, then starts. Unlike startPlayback, it does
     * not request audio focus.
     */
    private void resumePlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingResume = true;
            return;
        }
        try {
            int currentPos = info.player.getCurrentPosition();
            info.player.seekTo(currentPos);
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to resume playback", e);
        }
    }

    /**
     * 播放指定播放器
     *
     * @param id 播放器 ID
     */
    public void play(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released || info.terminalErrorReported) {
                return;
            }

            // Cases: prepared with a surface starts now; prepared without one queues play and
            // recovers the surface; not prepared queues play and either recovers the surface or,
            // after a stop or reset, prepares again. A prepared player that is already playing
            // matches no branch.
            if (info.prepared && info.surfaceReady && !info.playing) {
                startPlayback(id, info);
            } else if (info.prepared && !info.surfaceReady) {
                info.pendingPlay = true;
                recoverSurfaceForExplicitPlayback(id, info, "play");
            } else if (!info.prepared) {
                info.pendingPlay = true;
                if (!info.surfaceReady) {
                    recoverSurfaceForExplicitPlayback(id, info, "play");
                } else if (!info.dataSourceSet) {
                    // A stopped player was reset, so it is prepared again before it starts.
                    prepareWithTimeout(id, info);
                }
            }
        }
    }

    /**
     * 暂停指定播放器
     *
     * @param id 播放器 ID
     */
    public void pause(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return;
            }

            // Clearing the pending flags stops a later prepare, surface arrival or focus gain from
            // starting playback after pause.
            info.pendingPlay = false;
            info.pendingResume = false;
            info.wasPlayingBeforePause = false;
            // Also asks the native player, in case the tracked playing flag is behind it.
            boolean isPlaying = false;
            try {
                isPlaying = info.player.isPlaying();
            } catch (Exception ignored) {
                // ignore query failure and fall back to tracked playing state
            }
            if (info.playing || isPlaying) {
                try {
                    info.player.pause();
                } catch (Exception ignored) {
                    // ignore pause failure and fall through to state cleanup
                } finally {
                    info.playing = false;
                    stopProgressUpdates(info);
                }
            }
        }
    }

    /**
     * 停止指定播放器
     *
     * @param id 播放器 ID
     */
    public void stop(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return;
            }

            // A queued retry and any pending play or resume are dropped so nothing restarts the
            // player after stop. A stopped player cannot start again without a new prepare, so it
            // is reset and the next play prepares it.
            try {
                cancelRetry(info);
                info.recoveringFromError = false;
                info.pendingPlay = false;
                info.pendingResume = false;
                info.player.stop();
                info.player.reset();
                info.dataSourceSet = false;
                info.prepared = false;
            } catch (Exception ignored) {
                // ignore stop failure after native error
            } finally {
                info.playing = false;
                stopProgressUpdates(info);
            }
        }
    }

    /**
     * 跳转到指定位置
     *
     * @param id       播放器 ID
     * @param position 位置（秒）
     */
    public void seek(int id, float position) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            // Ignored before prepare. Seconds become milliseconds with truncation, e.g. 1.2345 s
            // seeks to 1234 ms.
            if (info == null || !info.prepared || info.released) {
                return;
            }

            info.player.seekTo((int) (position * 1000));
        }
    }

    /**
     * 设置音量
     *
     * @param id     播放器 ID
     * @param volume 音量 (0.0 - 1.0)
     */
    public void setVolume(int id, float volume) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return;
            }

            // The stored level is what setAllVolume uses as a cap. Muting does not give up audio
            // focus.
            info.volume = volume;
            info.player.setVolume(volume, volume);

            if (info.playing && volume > 0) {
                requestAudioFocus();
            }
        }
    }

    /**
     * 设置循环播放
     *
     * @param id   播放器 ID
     * @param loop 是否循环
     */
    public void setLooping(int id, boolean loop) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return;
            }

            // Read by the completion listener, so the change takes effect at the next end of
            // playback.
            info.looping = loop;
        }
    }

    /**
     * 获取播放位置
     *
     * @param id 播放器 ID
     * @return 位置（秒）
     */
    public float getPosition(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            // Returns 0 while unprepared, recovering or released. Milliseconds become seconds,
            // e.g. 1500 becomes 1.5.
            if (info == null || !info.prepared || info.recoveringFromError || info.released) {
                return 0;
            }
            try {
                return info.player.getCurrentPosition() / 1000.0f;
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * 获取视频时长
     *
     * @param id 播放器 ID
     * @return 时长（秒）
     */
    public float getDuration(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || !info.prepared || info.recoveringFromError || info.released) {
                return 0;
            }
            try {
                return info.player.getDuration() / 1000.0f;
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * Stays 0 until the first positive size is reported by onPrepared or the size-changed
     * listener.
     */
    public float getVideoWidth(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return 0;
            }
            return info.videoWidth;
        }
    }

    public float getVideoHeight(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            if (info == null || info.released) {
                return 0;
            }
            return info.videoHeight;
        }
    }

    private void setVideoSize(int handle, PlayerInfo info, int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored. An unchanged size is still pushed to the view, but
        // onSize fires only on a change: 1280x720 from onPrepared then the same from size-changed
        // gives a single onSize.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        if (info.videoWidth == videoWidth && info.videoHeight == videoHeight) {
            if (info.videoView != null) {
                info.videoView.setVideoSize(videoWidth, videoHeight);
            }
            return;
        }
        info.videoWidth = videoWidth;
        info.videoHeight = videoHeight;
        if (info.videoView != null) {
            info.videoView.setVideoSize(videoWidth, videoHeight);
        }
        if (mSizeCallback != null) {
            mSizeCallback.onSize(handle, videoWidth, videoHeight);
        }
    }

    public boolean isFirstFrameRendered(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            // Stays true after a terminal error, until another retry or surface loss resets it.
            return info != null && info.firstFrameRendered;
        }
    }

    /**
     * 获取视图
     *
     * @param id 播放器 ID
     * @return 视图
     */
    public View getView(int id) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(id);
            return info != null ? info.videoView : null;
        }
    }

    /**
     * 销毁播放器
     *
     * @param id 播放器 ID
     */
    public void destroy(int id) {
        // Removes the entry under the map lock, then releases it outside that lock.
        PlayerInfo info;
        synchronized (mPlayers) {
            info = mPlayers.get(id);
            if (info == null) {
                return;
            }
            mPlayers.remove(id);
        }
        releasePlayerInfo(info);
        Objects.toString(MediaPlayerPool.getInstance().getStats());
    }

    /**
     * Locking on the info lets release run only once, even when destroy and releaseAll race.
     * Fields are nulled inside the lock after released is set, so guarded code sees released
     * before a null player.
     */
    private void releasePlayerInfo(PlayerInfo info) {
        if (info == null) {
            return;
        }
        MediaPlayer player;
        VideoHostView videoView;
        synchronized (info) {
            if (info.released) {
                return;
            }
            info.released = true;
            info.pendingPlay = false;
            info.pendingResume = false;
            info.wasPlayingBeforePause = false;
            info.playing = false;
            cancelSurfaceRecovery(info);
            cancelPrepareTimeout(info);
            cancelRetry(info);
            stopProgressUpdates(info);

            player = info.player;
            videoView = info.videoView;
            info.player = null;
            info.videoView = null;
            info.url = null;
        }

        // View detach and player release happen outside the lock; the player is handed to the
        // release thread.
        detachVideoView(videoView);

        if (player != null) {
            releasePlayerAsync(player);
        }
    }

    /**
     * 销毁所有播放器
     */
    public void releaseAll() {
        // Copies the entries and clears the map under the lock, then releases each one. Audio
        // focus is given up once all are gone.
        List<PlayerInfo> playersToRelease = new ArrayList<>();
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null) {
                    playersToRelease.add(info);
                }
            }
            mPlayers.clear();
        }
        for (PlayerInfo info : playersToRelease) {
            releasePlayerInfo(info);
        }
        abandonAudioFocus();
        Objects.toString(MediaPlayerPool.getInstance().getStats());
    }

    /**
     * 暂停所有播放器
     */
    public void pauseAll() {
        // Keeps audio focus, treating a call through the public API like a transient loss.
        pauseAllInternal(false);
    }

    /**
     * 恢复所有播放器
     */
    public void resumeAll() {
        // Requests no focus itself; startPlayback does so for audible players.
        resumeAllInternal();
    }

    /**
     * wasPlayingBeforePause is set only when pause succeeded, or when a queued play or resume is
     * held back, and resumeAllInternal relies on it. Only a permanent focus loss abandons focus; a
     * transient loss keeps it.
     */
    private void pauseAllInternal(boolean abandonFocus) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                // Queued play or resume is cancelled but remembered, so resumeAll brings it back.
                if (info != null && (info.pendingPlay || info.pendingResume) && !info.released) {
                    info.pendingPlay = false;
                    info.pendingResume = false;
                    info.wasPlayingBeforePause = true;
                }
                // If pause throws, wasPlayingBeforePause is not set and the player stays stopped
                // after resumeAll.
                if (info != null && info.playing && !info.released && !info.terminalErrorReported) {
                    try {
                        info.player.pause();
                        info.wasPlayingBeforePause = true;
                    } catch (Exception ignored) {
                        // ignore pause failure and fall through to state cleanup
                    } finally {
                        info.playing = false;
                        stopProgressUpdates(info);
                    }
                }
            }
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    /**
     * Only players that were paused by pauseAll or by focus loss are restarted. One not yet
     * prepared gets its play queued again. Without a surface, the resume is deferred to surface
     * recovery. The flag is cleared either way.
     */
    private void resumeAllInternal() {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                int handle = mPlayers.keyAt(i);
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && info.wasPlayingBeforePause && !info.released && !info.terminalErrorReported) {
                    // An unprepared player only gets pendingPlay, which onPrepared or
                    // handleSurfaceReady carries out.
                    if (!info.prepared) {
                        info.pendingPlay = true;
                    } else if (info.surfaceReady) {
                        startPlayback(handle, info);
                    } else {
                        info.pendingResume = true;
                        recoverSurfaceForExplicitPlayback(handle, info, "resume");
                    }
                    info.wasPlayingBeforePause = false;
                }
            }
        }
    }

    /**
     * 设置进度回调
     */
    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    /**
     * 设置完成回调
     */
    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    /**
     * 设置错误回调
     */
    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    /**
     * 设置准备完成回调
     */
    public void setPreparedCallback(PreparedCallback callback) {
        mPreparedCallback = callback;
    }

    public void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    public void setSizeCallback(SizeCallback callback) {
        mSizeCallback = callback;
    }

    public void setRetryCallback(RetryCallback callback) {
        mRetryCallback = callback;
    }

    /**
     * Any earlier thread is stopped first, so each player has at most one progress thread.
     */
    private void startProgressUpdates(int id, PlayerInfo info) {
        stopProgressUpdates(info);

        if (info.released || info.terminalErrorReported) {
            return;
        }

        info.stopProgressUpdates = false;
        Thread progressThread = new Thread(() -> {
            Thread currentThread = Thread.currentThread();
            while (!info.stopProgressUpdates
                    && info.progressThread == currentThread
                    && info.playing
                    && !info.released
                    && !info.terminalErrorReported) {
                try {
                    // While preparing or recovering, the loop idles instead of querying the
                    // player.
                    if (!info.prepared || info.recoveringFromError) {
                        Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                        continue;
                    }

                    float position = info.player.getCurrentPosition() / 1000.0f;
                    float duration = info.player.getDuration() / 1000.0f;
                    // SurfaceView has no frame callback, so reaching a small position counts as the first frame
                    boolean shouldDispatchFrameFromProgress = !info.firstFrameRendered
                            && !info.useTextureView
                            && position >= FIRST_FRAME_PROGRESS_FALLBACK_SECONDS;
                    // Samples are taken on the progress thread but delivered on the main thread.
                    // The post checks again that this thread is still current, dropping samples
                    // queued before a stop.
                    mMainHandler.post(() -> {
                        if (info.released || info.terminalErrorReported) {
                            return;
                        }
                        if (info.stopProgressUpdates || info.progressThread != currentThread) {
                            return;
                        }
                        if (shouldDispatchFrameFromProgress) {
                            dispatchFirstFrameRendered(id, info, "progress");
                        }
                        if (mProgressCallback != null) {
                            mProgressCallback.onProgress(id, position, duration);
                        }
                    });

                    Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt from stopProgressUpdates ends the loop, and the interrupt flag
                    // is restored.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    mMainHandler.post(() -> {
                        if (info.released || info.terminalErrorReported || info.stopProgressUpdates) {
                            return;
                        }
                        if (info.playing && info.progressThread == currentThread) {
                            reportTerminalPlaybackError(id, info, -1, "Failed to query playback progress", e);
                        }
                    });
                    break;
                }
            }
        });
        info.progressThread = progressThread;
        progressThread.start();
    }

    /**
     * Clearing the field alone ends the loop at its next check; the interrupt also cuts the 250 ms
     * sleep short.
     */
    private void stopProgressUpdates(PlayerInfo info) {
        info.stopProgressUpdates = true;
        Thread progressThread = info.progressThread;
        info.progressThread = null;
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

    /**
     * Requests transient focus on the music stream, and the cached flag skips repeat requests
     * until focus is lost or abandoned. A denied request leaves the flag false so the next start
     * tries again; playback goes ahead either way.
     */
    private boolean requestAudioFocus() {
        if (mHasAudioFocus) {
            return true;
        }
        int result = mAudioManager.requestAudioFocus(
                mAudioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        );
        mHasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return mHasAudioFocus;
    }

    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mHasAudioFocus = false;
        }
    }

    /**
     * Each player gets the lower of the focus level and its own volume. With ducking at 0.2, a
     * player at 0.5 drops to 0.2 and a player at 0.1 stays at 0.1.
     */
    private void setAllVolume(float volume) {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.size(); i++) {
                PlayerInfo info = mPlayers.valueAt(i);
                if (info != null && !info.released) {
                    float playerVolume = Math.min(volume, info.volume);
                    info.player.setVolume(playerVolume, playerVolume);
                }
            }
        }
    }

    /**
     * 获取池统计信息
     */
    public String getPoolStats() {
        return MediaPlayerPool.getInstance().getStats().toString();
    }
}
