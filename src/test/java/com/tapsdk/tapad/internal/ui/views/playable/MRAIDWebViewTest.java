package com.tapsdk.tapad.internal.ui.views.playable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MRAIDWebViewTest {

    @Test
    public void pageCallsReachListenersAndMraidCloseFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRAIDWebView view = new MRAIDWebView(activity);
        List<String> events = new ArrayList<>();
        view.setGameLifeCircleInterface(new GameLifeCircleInterface() {
            @Override public void onGameReady() { events.add("ready"); }
            @Override public void onGameEnd() { events.add("end"); }
            @Override public void onGameInstalled() { events.add("installed"); }
            @Override public void onRenderFailed() { events.add("failed"); }
        });
        view.setTelemetryListener(new MRAIDWebView.TelemetryListener() {
            @Override public void onMraidApiCall(String apiName, String arguments) { events.add("api:" + apiName); }
            @Override public void onMraidAudioVolumeChange(double current, double previous) { events.add("volume:" + previous + "->" + current); }
            @Override public void onMraidExposureChange(double current, double previous) { events.add("exposure:" + previous + "->" + current); }
        });
        view.loadPlayable("https://playable.example/game.html");
        // Fetched only after loadPlayable, which the test relies on to have registered the
        // interface under JS_INTERFACE_NAME; a null here fails at the first page call.
        MRAIDInterface page = (MRAIDInterface) shadowOf(view).getJavascriptInterface(MRAIDWebView.JS_INTERFACE_NAME);

        page.superHtmlGameReady();
        page.superHtmlGameEnd();
        page.onInstall();
        page.onRenderFail();
        // The expected "volume:1.0->0.5" and "exposure:0.0->0.25" entries mean the view starts
        // from volume 1.0 and exposure 0.0, and reports the float arguments as doubles with the
        // old value.
        page.onAudioVolumeChange(0.5f);
        page.onExposureChange(0.25f);
        // The query on the close URL must not stop it being recognised, and the expected
        // "api:close" entry shows the close is also reported through onMraidApiCall.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("mraid://close?x=1"));
        // Runs anything posted to the main looper before the assertions, so work the close posts
        // there is counted by the finishing check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://playable.example/game.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(List.of("ready", "end", "installed", "failed", "volume:1.0->0.5", "exposure:0.0->0.25", "api:close"), events);
        assertTrue(handled);
        assertTrue(activity.isFinishing());
    }

    /**
     * A main-frame GET with no headers and no gesture; only getUrl carries test data.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
