// Stand-in for an ad network's SDK and its adapter (no network SDK is part of this program). It
// "loads" at once and draws a plain view: a coloured block with the ad's title, and Close where the
// format has one. The request's query picks the creative: "kind" (template, video or web),
// "presentation" of a reward (hosted by the network, or native for the core to render), "duration"
// in ms, "video" (the video's URL), and "fill=none" for no ad.
package com.tapsdk.tapad.adapter.standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterAdLoader;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterEventSink;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInAdLoader implements AdapterAdLoader {

    static final int ERROR_NOT_INITIALIZED = 40002;
    static final int ERROR_NO_FILL = 20001;
    private static final AtomicInteger NEXT_AD = new AtomicInteger(1);

    @Override
    public void loadReward(Context context, DirichletAdRequest request, Callback<AdapterRewardSession> callback) {
        JSONObject creative = creative("reward", request, callback);
        if (creative == null) return;
        boolean hosted = !"native".equals(query(request, "presentation", "hosted"));
        callback.onLoaded(hosted ? new HostedReward(creative) : new NativeReward(creative));
    }

    @Override
    public void loadSplash(Context context, DirichletAdRequest request, Callback<AdapterSplashSession> callback) {
        JSONObject creative = creative("splash", request, callback);
        if (creative != null) callback.onLoaded(new Splash(creative));
    }

    @Override
    public void loadInterstitial(Context context, DirichletAdRequest request,
                                 Callback<AdapterInterstitialSession> callback) {
        JSONObject creative = creative("interstitial", request, callback);
        if (creative != null) callback.onLoaded(new Interstitial(creative));
    }

    @Override
    public void loadNativeFeed(Context context, DirichletAdRequest request, Callback<AdapterNativeFeedSession> callback) {
        JSONObject creative = creative("native feed", request, callback);
        if (creative == null) return;
        try {
            creative.put("download", "download".equals(query(request, "interaction", "")))
                    .put("double_window", "confirm".equals(query(request, "download", "")));
        } catch (JSONException ignored) {
        }
        callback.onLoaded(new NativeFeed(context, creative));
    }

    @Override
    public void loadExpressFeed(Context context, DirichletAdRequest request, Callback<AdapterExpressFeedSession> callback) {
        JSONObject creative = creative("express", request, callback);
        if (creative != null) callback.onLoaded(new ExpressFeed(context, creative));
    }

    private static JSONObject creative(String format, DirichletAdRequest request, Callback<?> callback) {
        if (!StandInAdapterInitializer.initialized) {
            callback.onError(ERROR_NOT_INITIALIZED, "stand-in network is not initialized");
            return null;
        }
        Log.i("StandInAdLoader", "load " + format + " for space " + request.spaceId);
        if ("none".equals(query(request, "fill", ""))) {
            callback.onError(ERROR_NO_FILL, "no stand-in ad for space " + request.spaceId);
            return null;
        }
        try {
            return new JSONObject()
                    .put("kind", query(request, "kind", "template"))
                    .put("title", "Stand-in " + format + " ad")
                    .put("video_url", query(request, "video", ""))
                    .put("image_url", "")
                    .put("duration_ms", Long.parseLong(query(request, "duration", "5000")))
                    .put("reward_amount", request.rewardAmount)
                    .put("reward_name", request.rewardName)
                    .put("network", "standin")
                    .put("html", "<!doctype html><html><body style=\"margin:0;background:#1565C0;color:#fff\">"
                            + "<div id=\"ad\" style=\"height:100vh\">Stand-in " + format + " ad</div><script>"
                            + "var c=JSON.parse(DirichletCreativeBridge.context());function send(t){"
                            + "DirichletCreativeBridge.postMessage(JSON.stringify({type:t,nonce:c.nonce}));}"
                            + "document.getElementById('ad').onclick=function(){send('creative.click');};"
                            + "send('creative.ready');</script></body></html>");
        } catch (JSONException | NumberFormatException e) {
            callback.onError(ERROR_NO_FILL, "unreadable stand-in query: " + request.query);
            return null;
        }
    }

    private static String query(DirichletAdRequest request, String key, String fallback) {
        String value = Uri.parse("standin://ad/?" + (request.query == null ? "" : request.query)).getQueryParameter(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** What every stand-in ad shares: its creative, its id, its sink and its drawn block. */
    abstract static class Ad implements com.tapsdk.tapad.group.adapter.AdapterSession {
        final JSONObject creative;
        final String adnTrackId = "standin-" + NEXT_AD.getAndIncrement();
        final Handler main = new Handler(Looper.getMainLooper());
        volatile AdapterEventSink sink;
        boolean destroyed;
        View block;

        Ad(JSONObject creative) {
            this.creative = creative;
        }

        @Override public void setEventSink(AdapterEventSink sink) { this.sink = sink; }

        @Override public JSONObject getCreative() { return creative; }

        @Override public String getAdnTrackId() { return adnTrackId; }

        @Override public long getPrice() { return 100L; }

        @Override public boolean isValid() { return !destroyed; }

        @Override public void notifyWin(long secondPrice, long originalPrice, String winner) {
            Log.i("StandInAdLoader", adnTrackId + " won at " + secondPrice);
        }

        @Override public void notifyLoss(long firstPrice, String reason, String winner) {
            Log.i("StandInAdLoader", adnTrackId + " lost to " + winner + " at " + firstPrice);
        }

        @Override
        public void destroy() {
            destroyed = true;
            main.removeCallbacksAndMessages(null);
            remove(block);
        }

        AdapterEventSink sink() {
            AdapterEventSink current = sink;
            return current != null && !destroyed ? current : new AdapterEventSink() { };
        }

        /** The ad's coloured block with its title; a tap on it is a click. */
        View drawBlock(Context context) {
            TextView title = new TextView(context);
            title.setText(creative.optString("title"));
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(0xFF2E7D32);
            title.setOnClickListener(view -> sink().onClick(view));
            block = title;
            return title;
        }

        /** Draws the block into the target, listens on the given views and shows. */
        void drawInto(Context context, ViewGroup target, List<View> clickViews, List<View> creativeViews,
                      ProviderAttributionSlots slots) {
            remove(block);
            target.addView(drawBlock(context), match());
            listen(clickViews, false);
            listen(creativeViews, true);
            attribution(context, slots);
            sink().onShow(block);
        }

        boolean relisten(List<View> clickViews, List<View> creativeViews) {
            listen(clickViews, false);
            listen(creativeViews, true);
            return true;
        }

        void listen(List<View> views, boolean creativeViews) {
            if (views == null) return;
            for (View view : views) {
                view.setOnClickListener(v -> {
                    if (creativeViews) sink().onCreativeClick(v);
                    else sink().onClick(v);
                });
            }
        }

        static void remove(View view) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        static FrameLayout.LayoutParams match() {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** A reward the network shows itself over the Activity, and rewards once its time has played. */
    static final class HostedReward extends Ad implements AdapterHostedRewardSession {
        HostedReward(JSONObject creative) {
            super(creative);
        }

        @Override
        public void show(Activity activity) {
            FrameLayout overlay = new FrameLayout(activity);
            overlay.addView(drawBlock(activity), match());
            TextView close = new TextView(activity);
            close.setText("Close");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0x99000000);
            close.setPadding(24, 12, 24, 12);
            close.setOnClickListener(view -> {
                remove(block);
                sink().onClose();
            });
            overlay.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            activity.addContentView(overlay, match());
            block = overlay;
            sink().onShow(overlay);
            long duration = creative.optLong("duration_ms", 5000L);
            main.postDelayed(() -> {
                sink().onVideoComplete(duration);
                sink().onRewardVerified(true, creative.optInt("reward_amount"), creative.optString("reward_name"),
                        0, "", "standin");
            }, duration);
        }
    }

    /** A reward the core renders: the network draws its block where the core binds it. */
    static final class NativeReward extends Ad implements AdapterNativeRewardSession {
        private boolean muted;

        NativeReward(JSONObject creative) {
            super(creative);
        }

        @Override public FrameLayout createActivityRoot(Activity activity) { return new FrameLayout(activity); }

        @Override
        public void bind(Activity activity, AdapterNativeFullscreenBinding binding) {
            drawInto(activity, binding.attachedView, binding.clickViews, binding.creativeViews, binding.slots);
        }

        @Override
        public boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                        List<View> directDownloadViews) {
            return relisten(clickViews, creativeViews);
        }

        @Override
        public boolean updateFullscreenCreativeViews(List<View> creativeViews) {
            return relisten(null, creativeViews);
        }

        @Override public boolean supportsVideoMuteControl() { return "video".equals(creative.optString("kind")); }

        @Override public void setVideoMuted(boolean muted) { this.muted = muted; }
    }

    /** A splash the core lays out in the app's container. */
    static final class Splash extends Ad implements AdapterSplashSession {
        Splash(JSONObject creative) {
            super(creative);
        }

        @Override public FrameLayout createSplashRoot(Context context) { return new FrameLayout(context); }

        @Override
        public void bindSplash(Activity activity, FrameLayout content, View skipView, ProviderInteractionViews views,
                               ProviderAttributionSlots slots) {
            drawInto(activity, content, views == null ? null : views.getClickViews(),
                    views == null ? null : views.getCreativeViews(), slots);
        }

        @Override
        public boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                    List<View> directDownloadViews) {
            return relisten(clickViews, creativeViews);
        }
    }

    /** An interstitial the core lays out on its fullscreen surface. */
    static final class Interstitial extends Ad implements AdapterInterstitialSession {
        Interstitial(JSONObject creative) {
            super(creative);
        }

        @Override public FrameLayout createInterstitialRoot(Activity activity) { return new FrameLayout(activity); }

        @Override
        public void bindInterstitial(Activity activity, FrameLayout root, ViewGroup creativeRoot,
                                     ProviderInteractionViews views, ProviderAttributionSlots slots) {
            drawInto(activity, creativeRoot, views == null ? null : views.getClickViews(),
                    views == null ? null : views.getCreativeViews(), slots);
        }

        @Override
        public boolean updateInteractionViews(List<View> clickViews, List<View> creativeViews,
                                              List<View> directDownloadViews) {
            return relisten(clickViews, creativeViews);
        }
    }

    /**
     * A native feed ad. A download ad (query "interaction=download") downloads its app in four
     * steps of a second once clicked, after a confirmation when the creative asks for one
     * ("download=confirm"); pause, resume and cancel drive it.
     */
    static final class NativeFeed extends Ad implements AdapterNativeFeedSession {
        static final long APK_BYTES = 2048L;
        private final View media;
        private long downloaded;
        private boolean downloading;
        private boolean awaitingConfirm;

        NativeFeed(Context context, JSONObject creative) {
            super(creative);
            media = drawBlock(context);
            if ("video".equals(creative.optString("kind"))) {
                // A video ad's media plays while it is on the screen.
                media.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        sink().onVideoPrepared();
                        sink().onVideoStart();
                    }

                    @Override public void onViewDetachedFromWindow(View view) { sink().onVideoPause(); }
                });
            }
        }

        @Override public String getTitle() { return creative.optString("title"); }
        @Override public String getDescription() { return "A stand-in ad for tests and examples"; }
        @Override public String getIconUrl() { return ""; }
        @Override public List<AdapterNativeImage> getImages() {
            return Collections.singletonList(new AdapterNativeImage("", 690, 388));
        }
        @Override public int getImageMode() { return 3; }
        @Override public int getInteractionType() { return creative.optBoolean("download") ? 4 : 2; }
        @Override public float getScore() { return 4.5f; }
        @Override public String getApkSize() { return creative.optBoolean("download") ? "2 KB" : ""; }
        @Override public long getApkSizeBytes() { return creative.optBoolean("download") ? APK_BYTES : 0L; }
        @Override public AdapterAppComplianceInfo getComplianceInfo() {
            return creative.optBoolean("download")
                    ? new AdapterAppComplianceInfo("", "Stand-in Game", "1.0", "Stand-in Studio", "", "", "")
                    : null;
        }
        @Override public View getMediaView() { return destroyed ? null : media; }

        @Override
        public void bind(Activity activity, AdapterNativeFeedBinding binding) {
            View.OnClickListener click = view -> {
                sink().onClick(view);
                if (creative.optBoolean("download") && !downloading && downloaded == 0) {
                    if (binding.doubleWindow) {
                        awaitingConfirm = true;
                        sink().onDownloadWindowConfirm();
                    } else {
                        startDownload();
                    }
                }
            };
            for (View view : binding.clickViews) view.setOnClickListener(click);
            for (View view : binding.creativeViews) view.setOnClickListener(v -> sink().onCreativeClick(v));
            if (binding.container != null) {
                TextView mark = new TextView(activity);
                mark.setText("Ad");
                binding.container.addView(mark, binding.logoLayoutParams);
            }
            sink().onShow(binding.container);
        }

        @Override public void confirmDownload() {
            if (awaitingConfirm) {
                awaitingConfirm = false;
                startDownload();
            }
        }

        @Override public void cancelDownload() {
            awaitingConfirm = false;
            downloading = false;
            downloaded = 0;
            main.removeCallbacksAndMessages(null);
        }

        @Override public void pauseDownload() {
            if (!downloading) return;
            downloading = false;
            main.removeCallbacksAndMessages(null);
            sink().onDownloadPause(APK_BYTES, downloaded, downloaded * 100 / APK_BYTES, "standin.apk", "Stand-in Game");
        }

        @Override public void resumeDownload() {
            if (!downloading && downloaded > 0 && downloaded < APK_BYTES) {
                downloading = true;
                main.postDelayed(this::step, 1000);
            }
        }

        private void startDownload() {
            downloading = true;
            sink().onDownloadStart(APK_BYTES, "standin.apk", "Stand-in Game");
            main.postDelayed(this::step, 1000);
        }

        private void step() {
            if (!downloading) return;
            downloaded = Math.min(APK_BYTES, downloaded + APK_BYTES / 4);
            sink().onDownloadProgress(1, APK_BYTES, downloaded, "standin.apk", "Stand-in Game");
            if (downloaded < APK_BYTES) {
                main.postDelayed(this::step, 1000);
                return;
            }
            downloading = false;
            sink().onDownloadComplete(APK_BYTES, downloaded, "standin.apk", "Stand-in Game");
            sink().onInstalled(APK_BYTES, "standin.apk", "Stand-in Game");
        }
    }

    /** An express ad: rendering draws the block with a Close control. */
    static final class ExpressFeed extends Ad implements AdapterExpressFeedSession {
        private final Context context;

        ExpressFeed(Context context, JSONObject creative) {
            super(creative);
            this.context = context;
        }

        @Override public void render(AdapterExpressFeedRenderOptions options) { render(null, options); }

        @Override
        public void render(Activity activity, AdapterExpressFeedRenderOptions options) {
            Context target = activity != null ? activity : context;
            FrameLayout view = new FrameLayout(target);
            view.addView(drawBlock(target), match());
            TextView close = new TextView(target);
            close.setText("Close");
            close.setOnClickListener(v -> sink().onClose());
            view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            block = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View attached) { sink().onShow(attached); }
                @Override public void onViewDetachedFromWindow(View detached) { }
            });
            sink().onRenderSuccess(view, options == null ? -1 : options.width, options == null ? -2 : options.height);
        }
    }

    static void attribution(Context context, ProviderAttributionSlots slots) {
        if (slots == null || slots.logoSlot == null) return;
        TextView mark = new TextView(context);
        mark.setText("Ad");
        mark.setTextColor(Color.WHITE);
        mark.setBackgroundColor(0x99000000);
        slots.logoSlot.addView(mark);
    }
}
