package com.tapsdk.tapad.group;

import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's first start in a process: the pom runs this class alone in a JVM of its own, so the
 * core runtime has never presented an ad before it.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlyPoolTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Counts every reward load in the log; this class never clears the shadow log, so the count
     * covers the whole test.
     */
    private static long rewardLoads() {
        return ShadowLog.getLogsForTag("StandInAdLoader").stream()
                .filter(log -> log.msg.startsWith("load reward ")).count();
    }

    @Test
    public void aRewardPreloadedAtStartIsServedAfterAnotherFullscreenAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.initSdk();
        DirichletAdNative adNative = DirichletAdManager.get().createAdNative(activity);
        DirichletAdRequest request = AdTestSupport.request("");
        adNative.preloadAutoRewardVideoAd(request);
        // The preload must finish before any other ad runs, so the reward sits in the pool while
        // the interstitial is shown.
        await(() -> rewardLoads() == 1);

        // A one-element array lets the anonymous listener hand the loaded ad out, because a lambda
        // or inner class can only capture effectively final locals.
        DirichletInterstitialAd[] interstitial = new DirichletInterstitialAd[1];
        adNative.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
            @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) { interstitial[0] = ad; }
            @Override public void onError(int code, String message) { }
        });
        await(() -> interstitial[0] != null);
        interstitial[0].show(activity);
        // The search starts at the decor view, covering the whole window, and waits until the
        // interstitial's Close exists.
        await(() -> findText(activity.getWindow().getDecorView(), "Close") != null);
        findText(activity.getWindow().getDecorView(), "Close").performClick();
        // Drains pending work so the interstitial has fully closed before the reward show starts.
        AdTestSupport.drain();

        // Only show and error are recorded; an error would add "error code" and fail the list
        // assertion below.
        adNative.showAutoRewardVideoAd(request, activity, new DirichletAdNative.RewardVideoAutoAdListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { }
            @Override public void onAdClose() { }
            @Override public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) { }
            @Override public void onError(int code, String message) { events.add("error " + code); }
        });
        await(() -> !events.isEmpty());

        assertEquals(List.of("show"), events);
        // Still one reward load: the preloaded ad was used and not replaced after the
        // interstitial.
        assertEquals(1, rewardLoads());
    }
}
