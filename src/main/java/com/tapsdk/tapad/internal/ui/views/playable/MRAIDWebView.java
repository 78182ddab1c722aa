package com.tapsdk.tapad.internal.ui.views.playable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for playable ads: the page reaches the ad through the {@code mraid} JavaScript
 * interface, and {@code mraid://} navigations are handled as MRAID calls instead of loaded.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class MRAIDWebView extends WebView {

    /** The name under which the page reaches {@link MRAIDInterface}. */
    public static final String JS_INTERFACE_NAME = "mraid";

    /**
     * Reports what the playable page does through MRAID.
     */
    public interface TelemetryListener {
        void onMraidApiCall(String apiName, String arguments);

        void onMraidAudioVolumeChange(double currentVolumePercentage, double previousVolumePercentage);

        void onMraidExposureChange(double currentExposurePercentage, double previousExposurePercentage);
    }

    private final MRAIDInterface mraidInterface;

    public MRAIDWebView(Activity activity) {
        super(activity);
        mraidInterface = new MRAIDInterface(activity);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(mraidInterface, JS_INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("mraid://")) {
                    mraidInterface.handleMraidUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    /** Loads the playable page. */
    public void loadPlayable(String url) {
        loadUrl(url);
    }

    public void setTelemetryListener(TelemetryListener telemetryListener) {
        mraidInterface.setTelemetryListener(telemetryListener);
    }

    public void setGameLifeCircleInterface(GameLifeCircleInterface gameLifeCircleInterface) {
        mraidInterface.setGameLifeCircleInterface(gameLifeCircleInterface);
    }
}
