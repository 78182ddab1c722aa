/*
 * Bridges JavaScript in a playable ad WebView to the hosting Activity. Methods marked
 * @JavascriptInterface are callable from page script. They report selected MRAID calls to an
 * optional telemetry listener, forward game lifecycle events to an optional
 * GameLifeCircleInterface, and do UI work such as finishing the activity or starting VIEW intents
 * through runOnUiThread, because WebView invokes bridge methods off the UI thread. Volume and
 * exposure are remembered so each change can be reported together with the previous value.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID JavaScript 交互接口
 */
public class MRAIDInterface {

    private static final String TAG = "MRAIDInterface";
    private final Activity activity;
    /**
     * This may be null. Every report goes through a null check, so telemetry stays off until
     * setTelemetryListener is called.
     */
    private MRAIDWebView.TelemetryListener telemetryListener;
    /**
     * Volume starts at 1.0 and exposure at 0.0, so the first change reports those as the previous
     * values.
     */
    private double currentVolumePercentage = 1.0;
    private double currentExposurePercentage;

    private GameLifeCircleInterface gameLifeCircleInterface;

    public MRAIDInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing without a listener. The arguments may be null, as for close and unload.
     */
    private void reportApiCall(String apiName, String arguments) {
        if (telemetryListener != null) {
            telemetryListener.onMraidApiCall(apiName, arguments);
        }
    }

    @JavascriptInterface
    public void close() {
        reportApiCall("close", null);
        activity.runOnUiThread(() -> {
            // 关闭广告
            activity.finish();
        });
    }

    @JavascriptInterface
    public void expand(String url) {
        reportApiCall("expand", url);
        // A null or empty url is only reported. Otherwise open reports again under "open", so one
        // expand call yields two telemetry events.
        if (url != null && !url.isEmpty()) {
            open(url);
        }
    }

    @JavascriptInterface
    public String getEnvironmentDetails() {
        JSONObject details = new JSONObject();
        try {
            details.put("version", "3.0");
            details.put("sdk", "PlayableDemo");
            details.put("sdkVersion", "1.0");
            return details.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getExpandProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("width", activity.getResources().getDisplayMetrics().widthPixels);
            properties.put("height", activity.getResources().getDisplayMetrics().heightPixels);
            properties.put("useCustomClose", false);
            properties.put("isModal", true);
            return properties.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getLocation() {
        // 返回禁用location功能的标志
        return "-1";
    }

    /**
     * 处理 MRAID URL 调用
     */
    public void handleMraidUrl(String url) {
        if (url.startsWith("mraid://close")) {
            close();
        }
    }

    @JavascriptInterface
    public void onAudioVolumeChange(float volume) {
        // The float is widened to double, and the listener receives the new value first and the
        // previous value second.
        double previous = currentVolumePercentage;
        currentVolumePercentage = volume;
        if (telemetryListener != null) {
            telemetryListener.onMraidAudioVolumeChange(currentVolumePercentage, previous);
        }
    }

    @JavascriptInterface
    public void onExposureChange(float exposure) {
        double previous = currentExposurePercentage;
        currentExposurePercentage = exposure;
        if (telemetryListener != null) {
            telemetryListener.onMraidExposureChange(currentExposurePercentage, previous);
        }
    }

    @JavascriptInterface
    public void onGameClose() {
        showToast("🚪 监听到游戏关闭调用");
    }

    @JavascriptInterface
    public void onGameEnd() {
        showToast("🎮 监听到游戏结束调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }

    @JavascriptInterface
    public void onGameReady() {
        showToast("🎯 监听到游戏准备就绪调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameReady();
        }
    }

    @JavascriptInterface
    public void onGameRetry() {
        showToast("🔄 监听到游戏重试调用");
    }

    @JavascriptInterface
    public void onInstall() {
        showToast("📱 监听到安装游戏调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    @JavascriptInterface
    public void onRenderFail() {
        showToast("❌ 监听到渲染失败调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onRenderFailed();
        }
    }

    @JavascriptInterface
    public void open(String url) {
        reportApiCall("open", url);
        // 通过系统 VIEW Intent 打开 URL
        activity.runOnUiThread(() -> {
            try {
                // Clearing the component and selector leaves the target to be resolved by action,
                // category and data alone. CATEGORY_BROWSABLE restricts resolution to activities
                // that accept browsable links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void playVideo(String url) {
        reportApiCall("playVideo", url);
        // 播放视频
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Resolves any activity that declares a video MIME type for the URI. Unlike open,
                // it adds no browsable category.
                intent.setDataAndType(Uri.parse(url), "video/*");
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setGameLifeCircleInterface(GameLifeCircleInterface gameLifeCircleInterface) {
        this.gameLifeCircleInterface = gameLifeCircleInterface;
    }

    public void setTelemetryListener(MRAIDWebView.TelemetryListener telemetryListener) {
        this.telemetryListener = telemetryListener;
    }

    @JavascriptInterface
    public void setExpandProperties(String properties) {
        // 忽略展开属性
    }

    @JavascriptInterface
    public void showToast(String message) {
        // 提示已关闭，消息不显示
        activity.runOnUiThread(() -> {
        });
    }

    @JavascriptInterface
    public void storePicture(String url) {
        activity.runOnUiThread(() -> {
            // 未实现
        });
    }

    @JavascriptInterface
    public void superHtmlDownload() {
        showToast("游戏下载");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    @JavascriptInterface
    public void superHtmlGameEnd() {
        showToast("游戏结束");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }

    @JavascriptInterface
    public void superHtmlGameReady() {
        showToast("游戏准备就绪");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameReady();
        }
    }

    @JavascriptInterface
    public void unload() {
        reportApiCall("unload", null);
        // 卸载广告
        activity.runOnUiThread(() -> {
            activity.finish();
        });
    }

    @JavascriptInterface
    public double getCurrentAudioVolume() {
        return 1.0;
    }
}
