/*
 * Runs VideoPlayer against Robolectric's ShadowMediaPlayer. Each test registers media info for a
 * URL, mounts the player's view and fires surface creation by hand, then plays and advances the
 * main looper's clock to check callback order. The callbacks set in setUp append to one shared
 * events list; progress is logged only once. Several tests seed the shared MediaPlayerPool so they
 * hold the exact MediaPlayer the video will use, and check its playing state or volume directly.
 * The required order is create, acquireViewForMount, attach to the window, surfaceCreated, then
 * play.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private Activity activity;
    private VideoPlayer player;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VideoPlayer(activity);
        player.setPreparedCallback(id -> events.add("prepared"));
        player.setFirstFrameCallback(id -> events.add("firstFrame"));
        // Progress fires repeatedly during playback, so it is logged only once to keep the list
        // assertions fixed.
        player.setProgressCallback((id, position, duration) -> {
            if (!events.contains("progress")) {
                events.add("progress");
            }
        });
        player.setCompleteCallback(id -> events.add("complete"));
        player.setRetryCallback((id, code, msg) -> events.add("retry:" + code));
        player.setErrorCallback((id, what, msg) -> events.add("error:" + what));
    }

    private void idleFor(long millis) {
        // Advances the paused main looper's clock by the given amount and runs every task that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Mounts the player's view and creates its surface, as the window would. */
    private int mount(String url) {
        int id = player.create(url);
        // The mounted host is expected to be a ViewGroup whose first child is the SurfaceView.
        ViewGroup host = (ViewGroup) player.acquireViewForMount(id);
        activity.setContentView(host);
        SurfaceView surfaceView = (SurfaceView) host.getChildAt(0);
        // The shadow's fake holder never creates a surface by itself, so every registered callback
        // is called here, as a window would do.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return id;
    }

    /** Empties the shared pool and puts one player in it, so the next created video plays on it. */
    private MediaPlayer nextMediaPlayer() {
        MediaPlayerPool pool = MediaPlayerPool.getInstance();
        // Acquires until the pool returns null, leaving it empty. The player released next is then
        // the only one the next video can take.
        while (pool.acquire() != null) {
            // drain
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        pool.release(mediaPlayer);
        return mediaPlayer;
    }

    private int playing(MediaPlayer mediaPlayer, String url) {
        // The info gives 60 000 ms of media and a 10 ms preparation delay, so the 20 ms idle below
        // covers preparing and starting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 10));
        int id = mount(url);
        player.play(id);
        idleFor(20);
        assertTrue(mediaPlayer.isPlaying());
        return id;
    }

    @Test
    public void playsWithPreparedFirstFrameProgressAndComplete() throws InterruptedException {
        String url = "https://cdn.example/ad.mp4";
        // The media runs 2000 ms and prepares in 10 ms, so idling 10 ms reaches prepared but
        // nothing else.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 10));
        int id = mount(url);
        player.play(id);
        idleFor(10);
        assertEquals(List.of("prepared"), events);

        // The loop alternates 30 ms of real sleep with 30 ms of looper time until firstFrame is
        // logged, giving up after 100 rounds.
        for (int i = 0; i < 100 && !events.contains("firstFrame"); i++) {
            Thread.sleep(30);
            idleFor(30);
        }
        // 2500 ms more passes the 2000 ms media length, so completion is due.
        idleFor(2500);

        // Only the first four entries are checked, so anything logged after complete is allowed.
        assertEquals(List.of("prepared", "progress", "firstFrame", "complete"), events.subList(0, 4));
        assertTrue(player.isFirstFrameRendered(id));
        player.destroy(id);
    }

    @Test
    public void errorsRetryWithBackoffThenEndOnce() {
        String url = "https://cdn.example/broken.mp4";
        // There is no preparation delay, and error what=1, extra=-1004 is scheduled 1 ms into
        // playback.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        info.scheduleErrorAtOffset(1, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        // Progress is switched off so only prepared, retry and error entries appear.
        player.setProgressCallback(null);
        int id = mount(url);
        player.play(id);
        idleFor(2);
        // At 2 ms the media has prepared and then hit the error at 1 ms, which is expected to be
        // reported as a retry.
        assertEquals(List.of("prepared", "retry:1"), events);

        // After 1000 ms a second attempt is expected to prepare and fail again.
        idleFor(1000);
        assertEquals(List.of("prepared", "retry:1", "prepared", "retry:1"), events);
        idleFor(2000 + 3000 + 10_000);

        // The fourth attempt ends in error:1 instead of retry. Exact list equality after the extra
        // 10 000 ms also shows that nothing more was logged.
        assertEquals(List.of("prepared", "retry:1", "prepared", "retry:1", "prepared", "retry:1", "prepared", "error:1"), events);
    }

    @Test
    public void missingSourceIsTerminalWithoutRetry() {
        String url = "https://cdn.example/missing.mp4";
        // Setting this URL as the source throws IOException. Even after 40 s only error:-1 is
        // expected, with no prepared or retry entries.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        int id = mount(url);
        player.play(id);
        idleFor(40_000);

        assertEquals(List.of("error:-1"), events);
    }

    @Test
    public void stoppedPlayerPlaysAgain() {
        MediaPlayer mediaPlayer = nextMediaPlayer();
        int id = playing(mediaPlayer, "https://cdn.example/stop.mp4");
        // as on a device, a call in the wrong state reports an error instead of going through
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // A stopped MediaPlayer must be prepared again before start. Under emulation, a bare start
        // would report an error, so the check below shows the replay took a valid path.
        player.stop(id);
        assertFalse(mediaPlayer.isPlaying());
        player.play(id);
        idleFor(20);

        assertTrue(mediaPlayer.isPlaying());
        assertFalse(events.toString(), events.stream().anyMatch(event -> event.startsWith("error") || event.startsWith("retry")));
    }

    @Test
    public void audioFocusChangesKeepTheAppsVolumeAndPause() {
        MediaPlayer mediaPlayer = nextMediaPlayer();
        int id = playing(mediaPlayer, "https://cdn.example/focus.mp4");
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Play requested audio focus; its listener is taken from the last request so focus changes
        // can be sent by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // The app sets volume 0. Neither ducking nor the later gain may change it, so the left
        // volume stays 0.
        player.setVolume(id, 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        // Focus is lost, then the player is paused explicitly. The later gain must not restart
        // playback the player was told to pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.pause(id);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mediaPlayer.isPlaying());
    }

    @Test
    public void pauseAllHoldsAQueuedPlayUntilResumeAll() {
        MediaPlayer mediaPlayer = nextMediaPlayer();
        String url = "https://cdn.example/queued.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 10));
        // Play is requested before the 10 ms preparation ends, so pauseAll lands while the start
        // is still queued.
        player.play(mount(url));

        player.pauseAll();
        idleFor(20);
        assertEquals(List.of("prepared"), events);
        assertFalse(mediaPlayer.isPlaying());

        // No idle follows, so resumeAll is expected to start the held play at once.
        player.resumeAll();
        assertTrue(mediaPlayer.isPlaying());
    }
}
