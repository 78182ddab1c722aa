/*
 * Covers rewarded video ads in several presentations: provider-hosted, core-rendered, and
 * core-rendered video played through Robolectric's shadow media player. setUp keeps the activity's
 * controller so tests can move it to the background and back. The load helper waits for a load or
 * an error, then attaches a listener that records show, click, close and the reward with its
 * verify flag. The virtual clock drives countdowns and playback, and facts logged under
 * MediationControlBridge are matched by the ad's track id.
 */
package com.tapsdk.tapad.group.ads;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A device process has a positive pid; the exit guard selects its capsule host by it.
        ShadowProcess.setPid(4321);
        // The controller is kept, and not only the activity, so the background test can pause,
        // stop, start and resume it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        AdTestSupport.initSdk();
    }

    private DirichletRewardVideoAd load(String query) {
        DirichletRewardVideoAd[] loaded = new DirichletRewardVideoAd[1];
        DirichletAdManager.get().createAdNative(activity).loadRewardVideoAd(AdTestSupport.request(query),
                new DirichletAdNative.RewardVideoAdListener() {
                    @Override public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { events.add("error " + code); }
                });
        // Ends the wait on either outcome; onError appends "error code" to events.
        await(() -> loaded[0] != null || !events.isEmpty());
        DirichletRewardVideoAd ad = loaded[0];
        ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
            @Override public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) {
                events.add("reward " + verify + " " + amount + " " + name);
            }
        });
        return ad;
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void providerHostedRewardShowsRewardsAndCloses() {
        // The hosted presentation shows a "Reward in 3s" countdown for the 3000 ms duration.
        DirichletRewardVideoAd ad = load("presentation=hosted&duration=3000");
        ad.showRewardVideoAd(activity);
        await(() -> events.contains("show") && findText(content(), "Reward in 3s") != null);

        findText(content(), "Stand-in reward ad").performClick();
        advance(3000);
        // After 3000 ms the countdown has turned into "Reward earned", and the reward callback has
        // come before close.
        assertNotNull(findText(content(), "Reward earned"));
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "click", "reward true 1 coin", "close"), events);
        // A closed ad is no longer valid, and both of its texts are gone from the content view.
        assertFalse(ad.isValid());
        assertNull(findText(content(), "Stand-in reward ad"));
        assertNull(findText(content(), "Reward earned"));
    }

    @Test
    public void aSecondFullscreenShowWaitsUntilTheFirstAdEnds() {
        DirichletRewardVideoAd first = load("presentation=native");
        DirichletRewardVideoAd second = load("presentation=native");
        first.showRewardVideoAd(activity);
        await(() -> events.contains("show"));
        // Both calls come while the first ad is still on screen; after the drain, events still
        // hold a single show.
        second.showRewardVideoAd(activity);
        first.showRewardVideoAd(activity);
        AdTestSupport.drain();
        assertEquals(List.of("show"), events);

        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));
        // Once the first ad has closed, the second one can be shown.
        second.showRewardVideoAd(activity);
        await(() -> events.size() == 3);
        assertEquals(List.of("show", "close", "show"), events);
        findText(content(), "Close").performClick();
        await(() -> events.size() == 4);
    }

    @Test
    public void leavingThroughTheExitGuardCapsuleClosesWithoutReward() {
        DirichletRewardVideoAd ad = load("presentation=hosted&duration=3000");
        ad.showRewardVideoAd(activity);
        await(() -> findText(content(), "Reward in 3s") != null);

        // Clicking the countdown leads out through the exit guard, which closes the ad before the
        // reward time, so no reward event is recorded.
        findText(content(), "Reward in 3s").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "close"), events);
        assertNull(findText(content(), "Stand-in reward ad"));
    }

    @Test
    public void coreRenderedVideoRewardPlaysThroughTheRuntimesVideoPlayer() {
        String url = "https://cdn.example/reward.mp4";
        // The shadow media player's info for this URL is a 4000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        DirichletRewardVideoAd ad = load("presentation=native&kind=video&video=" + url);
        showVideo(ad);
        // 3000 ms is short of the 4000 ms video, so there is no reward yet.
        advance(3000);
        assertEquals(List.of("show"), events);
        // The track id from the ad's extra info ties the facts below to this ad.
        String track = "\"ad_track_id\":\"" + ad.getDirichletExtraInfo().get("track_id") + "\"";
        // The first frame is seen by the player's progress polling, which runs in real time.
        await(() -> hasFact("59", track));
        // 3000 plus 1500 ms passes the 4000 ms length, so the reward event follows.
        advance(1500);
        await(() -> events.size() == 2);
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "reward true 1 coin", "close"), events);
        // Both facts must also carry this ad's track id.
        assertTrue(hasFact("57", track) && hasFact("54", track));
    }

    /**
     * True if a MediationControlBridge line starts with this fact number and contains the given
     * track text.
     */
    private static boolean hasFact(String fact, String track) {
        return ShadowLog.getLogsForTag("MediationControlBridge").stream()
                .anyMatch(log -> log.msg.startsWith("candidate_fact " + fact + " ") && log.msg.contains(track));
    }

    @Test
    public void aPlayingVideoPausesWhileTheAppIsInTheBackground() {
        String url = "https://cdn.example/paused.mp4";
        // A 2000 ms video: 3000 ms in the background would be more than enough to finish it if it
        // kept playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        showVideo(load("presentation=native&kind=video&video=" + url));
        controller.pause().stop();
        // No reward while stopped shows that playback did not go on in the background.
        advance(3000);
        assertEquals(List.of("show"), events);

        controller.start().resume();
        // After resuming, 2500 ms covers the rest of the 2000 ms video, so the reward arrives.
        advance(2500);
        await(() -> events.size() == 2);
        findText(content(), "Close").performClick();
        await(() -> events.size() == 3);
        assertEquals(List.of("show", "reward true 1 coin", "close"), events);
    }

    /** Shows a video ad and creates its surface, as the window would. */
    private void showVideo(DirichletRewardVideoAd ad) {
        ad.showRewardVideoAd(activity);
        // Waits for the player's SurfaceView to be added somewhere under the content view.
        await(() -> findSurface(content()) != null);
        SurfaceView surface = findSurface(content());
        // Robolectric's fake holder does not create a surface by itself, so every callback
        // registered on it is given surfaceCreated by hand; show is awaited only after that.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        await(() -> events.contains("show"));
    }

    /**
     * Depth-first search that returns the first SurfaceView in child order, or null if there is
     * none.
     */
    private static SurfaceView findSurface(View root) {
        if (root instanceof SurfaceView) return (SurfaceView) root;
        // The instanceof check is part of the loop condition, so a plain View skips the loop and
        // the method returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            SurfaceView found = findSurface(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void coreRenderedRewardShowsRewardsAndCloses() {
        // The same reward flow in the native presentation, where the core draws the ad itself
        // rather than the provider.
        DirichletRewardVideoAd ad = load("presentation=native&duration=3000");
        ad.showRewardVideoAd(activity);
        await(() -> events.contains("show"));

        findText(content(), "Stand-in reward ad").performClick();
        advance(3000);
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "click", "reward true 1 coin", "close"), events);
        assertFalse(ad.isValid());
        // No Close is left in the content view once the ad has ended.
        assertNull(findText(content(), "Close"));
    }
}
