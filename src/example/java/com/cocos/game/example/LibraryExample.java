/*
 * Drives the SDK's public entry points from an app's side under Robolectric, all in one test. It
 * initializes the SDK, loads an interstitial, shows it and closes it by clicking its Close view.
 * Then it opens the leaderboard and prints the URL its page loaded. Listeners report results later
 * on the main thread, so each step waits with await on the events list or on view state before the
 * next step starts.
 */
package com.cocos.game.example;

import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.taptap.sdk.kit.TapTapSdkOptions;
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app does with the SDK: initializes it, shows one interstitial ad, and opens the
 * leaderboard; it prints what came back.
 * Run: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Collects what the init, load and interaction listeners report; the test polls it through
     * await to learn when an asynchronous step has finished.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, the root itself
     * when it is one, and null when no descendant is a WebView.
     */
    private static WebView findWebView(View root) {
        if (root instanceof WebView) return (WebView) root;
        // The instanceof test in the loop condition ends the loop at once for a plain View, so
        // leaves are never cast to ViewGroup.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void useTheSdk() {
        // A bare Activity serves both as the Context for init and loading and as the host whose
        // content view the ad is found in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirichletSdk.init(activity, new DirichletAdConfig.Builder().withMediaId(1000).withMediaName("Example app")
                .withMediaKey("example-key").build(), new DirichletSdk.InitListener() {
                    @Override public void onInitSuccess() { events.add("init: success"); }
                    @Override public void onInitFail(int code, String message) { events.add("init: failed " + code); }
                });
        // Either init callback adds an entry, so the wait ends on success or failure, and
        // events.get(0) is whichever outcome arrived.
        await(() -> !events.isEmpty());
        System.out.println(events.get(0));

        // A one-element array lets the anonymous listener store the loaded ad, since a captured
        // local must be effectively final.
        DirichletInterstitialAd[] ad = new DirichletInterstitialAd[1];
        DirichletAdManager.get().createAdNative(activity).loadInterstitialAd(
                new DirichletAdRequest.Builder().withSpaceId(2001).build(),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override public void onInterstitialAdLoad(DirichletInterstitialAd loaded) { ad[0] = loaded; }
                    @Override public void onError(int code, String message) { events.add("load error " + code); }
                });
        // If every network fails, onError only adds to events and ad[0] stays null, so this
        // condition is never met.
        await(() -> ad[0] != null);
        System.out.println("interstitial loaded: " + ad[0].getDirichletExtraInfo().get("network"));
        // Set before show, so the listener is already in place when the ad reports that it is
        // shown.
        ad[0].setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { System.out.println("interstitial: shown"); events.add("shown"); }
            @Override public void onAdClick() { System.out.println("interstitial: clicked"); }
            @Override public void onAdClose() { System.out.println("interstitial: closed"); events.add("closed"); }
        });
        ad[0].show(activity);
        View content = activity.findViewById(android.R.id.content);
        await(() -> events.contains("shown"));
        // Closes the ad the way a player would, through its own view with the text "Close" inside
        // the activity's content.
        findText(content, "Close").performClick();
        await(() -> events.contains("closed"));

        LeaderboardInitializeTask.init(new TapTapSdkOptions("example-client", TapTapSdkOptions.Region.CN));
        TapTapLeaderboard.openLeaderboard(activity, "weekly-score", "public");
        // The leaderboard opens as a fragment, and findWebView needs that fragment's view, so the
        // wait also requires the first fragment to have built its view.
        await(() -> !activity.getFragmentManager().getFragments().isEmpty()
                && activity.getFragmentManager().getFragments().get(0).getView() != null);
        WebView page = findWebView(activity.getFragmentManager().getFragments().get(0).getView());
        // Robolectric's shadow records the last URL handed to the WebView, and that URL is what
        // gets printed.
        System.out.println("leaderboard opened: " + shadowOf(page).getLastLoadedUrl());
    }
}
