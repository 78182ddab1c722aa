package com.tapsdk.tapad.group;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AutoPoolTest {

    private Activity activity;
    private FrameLayout container;
    private DirichletAdNative adNative;
    private final List<String> events = new ArrayList<>();
    /**
     * Static, so it outlives one instance: the first instance takes space 100, the next 101, and
     * so on.
     */
    private static long nextSpace = 100;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own space id and its
     * load count ignores pools still running from earlier tests.
     */
    private final long space = nextSpace++;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        AdTestSupport.initSdk();
        adNative = DirichletAdManager.get().createAdNative(activity);
        // Cleared after setup, so loads() and the telemetry checks see only lines logged from here
        // on.
        ShadowLog.reset();
    }

    /** Loads for this test's space only: pools of earlier tests' shells may still tick. */
    private long loads() {
        // The match includes the leading space, so for space 100 a line ending " for space 1100"
        // is not counted.
        return ShadowLog.getLogsForTag("StandInAdLoader").stream()
                .filter(log -> log.msg.endsWith(" for space " + space)).count();
    }

    /**
     * Reward amount 1 and name "coin" are what the Recorder prints as "reward 1 coin" in the
     * reward test.
     */
    private DirichletAdRequest request(String query) {
        return new DirichletAdRequest.Builder().withSpaceId(space).withQuery(query).withRewardAmount(1)
                .withRewardName("coin").build();
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * One recorder serves all four auto listener kinds; onRewardVerify records only the amount and
     * name and ignores the verify flag and code.
     */
    private final class Recorder implements DirichletAdNative.RewardVideoAutoAdListener,
            DirichletAdNative.InterstitialAutoAdListener, DirichletAdNative.SplashAutoAdListener,
            DirichletAdNative.BannerAutoAdListener {
        @Override public void onAdShow() { events.add("show"); }
        @Override public void onAdClick() { events.add("click"); }
        @Override public void onAdClose() { events.add("close"); }
        @Override public void onError(int code, String message) { events.add("error " + code + " " + message); }
        @Override public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) {
            events.add("reward " + amount + " " + name);
        }
    }

    @Test
    public void preloadedRewardIsShownFromThePoolAndRewardsOnce() {
        // The 1000 in the query matches the advance(1000) below, so the reward arrives between
        // show and close.
        DirichletAdRequest request = request("duration=1000");
        adNative.preloadAutoRewardVideoAd(request);
        // Waiting for the preload's single load means the show below must be served from the pool;
        // the final count of 1 proves no second load.
        await(() -> loads() == 1);
        adNative.showAutoRewardVideoAd(request, activity, new Recorder());
        await(() -> events.contains("show"));
        advance(1000);
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "reward 1 coin", "close"), events);
        assertEquals(1, loads());
        List<String> telemetry = ShadowLog.getLogsForTag("CoreMediationTelemetry").stream().map(log -> log.msg)
                .collect(Collectors.toList());
        // The whole telemetry list is the failure message, so a failing run prints every line that
        // was logged.
        assertTrue(telemetry.toString(), telemetry.stream().anyMatch(log -> log.startsWith("{\"event_id\":4,")
                && log.contains("\"ad_space_type\":\"RewardedAd\"")));
        assertTrue(telemetry.stream().noneMatch(log -> log.startsWith("{\"event_id\":27,")));
    }

    @Test
    public void aForegroundTickRefillsAUsedPoolSoTheNextShowNeedsNoLoad() {
        // A second activity is kept as a controller so it can later be paused and stopped.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DirichletAdRequest request = request("");
        adNative.showAutoRewardVideoAd(request, activity, new Recorder());
        await(() -> events.contains("show"));
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        // Snapshot before the activity switch; the wait below passes only once the switch has
        // caused at least one new load.
        long before = loads();
        // Sending one activity to the background and then setting up a new one brings the app back
        // to the foreground, which should refill the pool.
        controller.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> loads() > before);
        // The count after the refill; the final assertion checks that the second show added no
        // load to it.
        long refilled = loads();
        adNative.showAutoRewardVideoAd(request, activity, new Recorder());
        // Three events means the second show has arrived after the first show and close.
        await(() -> events.size() == 3);
        findText(content(), "Close").performClick();
        await(() -> events.size() == 4);

        assertEquals(List.of("show", "close", "show", "close"), events);
        assertEquals(refilled, loads());
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() {
        adNative.showAutoInterstitialAd(request(""), activity, new Recorder());
        await(() -> events.contains("show"));
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "close"), events);
    }

    @Test
    public void twoSplashTakesInARowAreBothShownUntilSkipped() {
        // A second 100 by 100 container in the same activity, so each splash gets its own host and
        // its own Skip button.
        FrameLayout other = new FrameLayout(activity);
        activity.addContentView(other, new FrameLayout.LayoutParams(100, 100));
        adNative.showAutoSplashAd(request(""), container, new Recorder());
        adNative.showAutoSplashAd(request(""), other, new Recorder());
        await(() -> events.size() == 2);
        // Each Skip is looked up inside its own container, so the two closes come from the two
        // distinct splashes.
        findText(container, "Skip").performClick();
        findText(other, "Skip").performClick();
        await(() -> events.size() == 4);

        assertEquals(List.of("show", "show", "close", "close"), events);
        // One load per splash show: two takes in a row do not share one loaded ad.
        assertEquals(2, loads());
    }

    @Test
    public void bannerRefreshesAfterItsDelayIgnoresTheOldLeaseAndStopsWhenDetached() {
        // With a slide value of 2, advancing 2000 ms below is enough for the banner to refresh.
        DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(space).withSlideInternal(2).build();
        adNative.showAutoBannerAd(request, container, new Recorder());
        await(() -> events.size() == 1);
        // The first banner's Close is kept before the refresh replaces it, so a click on it can be
        // tested afterwards.
        View firstClose = findText(container, "Close");
        advance(2000);
        await(() -> events.size() == 2);
        // A click on the replaced banner's Close must add no close event: the old lease is
        // ignored.
        firstClose.performClick();
        // Drains pending work, so a late close from the old banner would have been recorded before
        // the assertion.
        AdTestSupport.drain();
        assertEquals(List.of("show", "show"), events);
        assertEquals(2, loads());

        // Detaching the banner must stop refreshing: 5000 ms more brings neither a load nor a
        // show.
        container.removeAllViews();
        advance(5000);
        assertEquals(2, loads());
        assertEquals(List.of("show", "show"), events);
    }

    @Test
    public void aFailedLoadEndsTheRequestWithTheCoresPublicError() {
        adNative.showAutoInterstitialAd(request("fill=none"), activity, new Recorder());
        await(() -> !events.isEmpty());

        // The whole string, code and message, is pinned, so a change in the error text the core
        // reports fails this test.
        assertEquals(List.of("error 200003 no fill (-1004)"), events);
    }
}
