package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Mounts the player's view and creates its surface, as the window would. */
    private int mount(String url) {
        int id = player.create(url);
        ViewGroup host = (ViewGroup) player.acquireViewForMount(id);
        activity.setContentView(host);
        SurfaceView surfaceView = (SurfaceView) host.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return id;
    }

    @Test
    public void playsWithPreparedFirstFrameProgressAndComplete() throws InterruptedException {
        String url = "https://cdn.example/ad.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 10));
        int id = mount(url);
        player.play(id);
        idleFor(10);
        assertEquals(List.of("prepared"), events);

        for (int i = 0; i < 100 && !events.contains("firstFrame"); i++) {
            Thread.sleep(30);
            idleFor(30);
        }
        idleFor(2500);

        assertEquals(List.of("prepared", "progress", "firstFrame", "complete"), events.subList(0, 4));
        assertTrue(player.isFirstFrameRendered(id));
        player.destroy(id);
    }

    @Test
    public void errorsRetryWithBackoffThenEndOnce() {
        String url = "https://cdn.example/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        info.scheduleErrorAtOffset(1, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        player.setProgressCallback(null);
        int id = mount(url);
        player.play(id);
        idleFor(2);
        assertEquals(List.of("prepared", "retry:1"), events);

        idleFor(1000);
        assertEquals(List.of("prepared", "retry:1", "prepared", "retry:1"), events);
        idleFor(2000 + 3000 + 10_000);

        assertEquals(List.of("prepared", "retry:1", "prepared", "retry:1", "prepared", "retry:1", "prepared", "error:1"), events);
    }

    @Test
    public void missingSourceIsTerminalWithoutRetry() {
        String url = "https://cdn.example/missing.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("gone"));
        int id = mount(url);
        player.play(id);
        idleFor(40_000);

        assertEquals(List.of("error:-1"), events);
    }
}
