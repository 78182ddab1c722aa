/*
 * Loads web creatives through the ad manager: an interstitial with kind=web, and a reward ad with
 * presentation=native and kind=web. Each test finds the WebView under the activity content and
 * takes the object registered as the JavaScript interface "DirichletCreativeBridge". It reads a
 * nonce from the bridge's context JSON and posts JSON messages as the page's script would. The
 * expectations are that the page stays invisible until a creative.ready carrying the right nonce
 * arrives, that listener events follow only for accepted messages, and that the WebView is gone
 * after close.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static com.tapsdk.tapad.group.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebCreativeTest {

    private final List<String> events = new ArrayList<>();

    /**
     * A depth-first search that returns the first WebView in pre-order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void webCreativeMountsTurnsVisibleOnReadyAndPassesAcceptedEventsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.initSdk();
        // The one-element array lets the anonymous listener hand the loaded ad out of the
        // callback.
        DirichletInterstitialAd[] loaded = new DirichletInterstitialAd[1];
        DirichletAdManager.get().createAdNative(activity).loadInterstitialAd(AdTestSupport.request("kind=web"),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { }
                });
        await(() -> loaded[0] != null);
        loaded[0].setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        loaded[0].show(activity);
        View content = activity.findViewById(android.R.id.content);
        // The WebView may be added after show returns, so the test waits until it appears.
        await(() -> findWebView(content) != null);
        WebView page = findWebView(content);
        // The page is expected to stay INVISIBLE until the creative reports ready.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals("https://creative.dirichlet.local/index.html", shadowOf(page).getLastLoadedUrl());

        DirichletCreativeWebBridge bridge = (DirichletCreativeWebBridge) shadowOf(page).getJavascriptInterface("DirichletCreativeBridge");
        // Each message must echo the nonce from the bridge's context JSON to be accepted.
        String nonce = new JSONObject(bridge.context()).getString("nonce");
        // A click with a foreign nonce is expected to be dropped. The install action with the
        // right nonce must also add no listener event, as the final list shows.
        bridge.postMessage("{\"type\":\"creative.click\",\"nonce\":\"other\"}");
        bridge.postMessage("{\"type\":\"creative.action\",\"action\":\"install\",\"nonce\":\"" + nonce + "\"}");
        // A ready message with the right nonce is expected to fire show and make the page VISIBLE.
        bridge.postMessage("{\"type\":\"creative.ready\",\"nonce\":\"" + nonce + "\"}");
        await(() -> events.contains("show") && page.getVisibility() == View.VISIBLE);
        bridge.postMessage("{\"type\":\"creative.click\",\"nonce\":\"" + nonce + "\"}");
        bridge.postMessage("{\"type\":\"creative.close\",\"nonce\":\"" + nonce + "\"}");
        await(() -> events.contains("close"));

        // The exact list proves the foreign-nonce click and the install action added nothing.
        assertEquals(List.of("show", "click", "close"), events);
        // Closing is expected to remove the WebView from the activity content.
        assertTrue(findWebView(content) == null);
    }

    @Test
    public void coreRenderedWebRewardShowsInACreativeViewAndRewards() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.initSdk();
        DirichletRewardVideoAd[] loaded = new DirichletRewardVideoAd[1];
        // The query asks for native presentation of a web creative lasting 2000 ms.
        DirichletAdManager.get().createAdNative(activity).loadRewardVideoAd(
                AdTestSupport.request("presentation=native&kind=web&duration=2000"),
                new DirichletAdNative.RewardVideoAdListener() {
                    @Override public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { }
                });
        await(() -> loaded[0] != null);
        loaded[0].setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
            @Override public void onRewardVerify(boolean verify, int amount, String name, int code, String msg) {
                events.add("reward " + verify);
            }
        });
        loaded[0].showRewardVideoAd(activity);
        View content = activity.findViewById(android.R.id.content);
        await(() -> findWebView(content) != null);
        DirichletCreativeWebBridge bridge = (DirichletCreativeWebBridge) shadowOf(findWebView(content))
                .getJavascriptInterface("DirichletCreativeBridge");
        String nonce = new JSONObject(bridge.context()).getString("nonce");
        bridge.postMessage("{\"type\":\"creative.ready\",\"nonce\":\"" + nonce + "\"}");
        await(() -> events.contains("show"));
        // Advancing 2000 ms matches the requested duration, so the reward is expected before the
        // close message is sent.
        AdTestSupport.advance(2000);
        bridge.postMessage("{\"type\":\"creative.close\",\"nonce\":\"" + nonce + "\"}");
        await(() -> events.contains("close"));

        // The reward must be verified as true and must arrive between show and close.
        assertEquals(List.of("show", "reward true", "close"), events);
        assertTrue(findWebView(content) == null);
    }
}
