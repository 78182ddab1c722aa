// Stand-in for the signed core module "core/module.wasm" (the WASM core is not part of this
// program). Its exports, named as the presenters call them, are written in Java: a load accepts a
// normalized creative of a kind it can present, a present lays the ad out on the surface the
// presenter registered (binding the provider's views through the host, playing a video creative
// through the runtime's VideoPlayer), and provider events and the core's own controls (skip,
// close, countdowns) become the callbacks the presenters handle.
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.FullscreenProviderHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SplashProviderHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WasmModule {

    public interface ResultCallback {
        void onResult(int result);
    }

    private static final Set<String> EXPORTS = new HashSet<>(Arrays.asList(
            "ad_load_normalized_splash_instance", "ad_present_splash_instance_v2",
            "ad_provider_splash_event_instance", "ad_render_splash",
            "ad_load_normalized_reward_instance", "ad_present_reward_instance_v2",
            "ad_provider_reward_event_instance", "ad_render_reward",
            "ad_load_normalized_interstitial_instance", "ad_present_interstitial_instance_v2",
            "ad_provider_interstitial_event_instance", "ad_render_interstitial",
            "ad_load_provider_exit_guard_instance"));
    private static final long DEFAULT_DURATION_MS = 5000L;

    /** One ad instance's state in the core. */
    private static final class Core {
        final WasmAdInstance instance;
        String format = "";
        JSONObject creative;
        boolean exitGuard;
        boolean shown;
        boolean ended;
        boolean countdownComplete;
        Runnable timer;
        View fullscreenRoot;
        int videoHandle;

        Core(WasmAdInstance instance) {
            this.instance = instance;
        }
    }

    private final DirichletRuntime runtime;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Core> cores = new ConcurrentHashMap<>();
    private final AtomicInteger nextInstanceId = new AtomicInteger(1);
    private boolean videoCallbacksSet;

    WasmModule(DirichletRuntime runtime, String bundlePath, String namespace) {
        this.runtime = runtime;
    }

    public boolean hasFunction(String name) {
        return EXPORTS.contains(name);
    }

    /** Runs an export on the caller's thread and returns its result. */
    public int callIntSync(String function, Object... args) {
        return invoke(function, args);
    }

    /** Runs an export on the main thread and hands its result to the callback there. */
    public void callInt(String function, ResultCallback callback, Object... args) {
        main.post(() -> {
            int result = invoke(function, args);
            if (callback != null) callback.onResult(result);
        });
    }

    WasmAdInstance createInstance(AdCallbackListener callback) {
        WasmAdInstance instance = new WasmAdInstance(this, nextInstanceId.getAndIncrement(), callback);
        cores.put(instance.instanceId(), new Core(instance));
        return instance;
    }

    void disposeInstance(WasmAdInstance instance) {
        Core core = cores.remove(instance.instanceId());
        if (core != null) main.post(() -> end(core));
    }

    void onLifecycle(int instanceId, boolean paused) {
        Core core = cores.get(instanceId);
        if (core == null || core.videoHandle == 0) return;
        main.post(() -> {
            if (paused) runtime.getVideoPlayer().pause(core.videoHandle);
            else runtime.getVideoPlayer().play(core.videoHandle);
        });
    }

    private int invoke(String function, Object[] args) {
        if (!hasFunction(function) || args.length == 0 || !(args[0] instanceof Integer)) return -1;
        Core core = cores.get((Integer) args[0]);
        if (core == null) return -1;
        try {
            switch (function) {
                case "ad_load_normalized_splash_instance":
                    return load(core, "splash", args);
                case "ad_load_normalized_reward_instance":
                    return load(core, "reward", args);
                case "ad_load_normalized_interstitial_instance":
                    return load(core, "interstitial", args);
                case "ad_load_provider_exit_guard_instance":
                    JSONObject meta = new JSONObject((String) args[1]);
                    core.exitGuard = !meta.optString("track_id", "").isEmpty();
                    core.creative = MediationRuntimeCoreBridge.rewardCreative(meta.optString("track_id"));
                    return core.exitGuard ? 1 : 0;
                case "ad_present_splash_instance_v2":
                    return presentSplash(core, (Integer) args[1], new JSONObject((String) args[2]));
                case "ad_present_reward_instance_v2":
                case "ad_present_interstitial_instance_v2":
                    return presentFullscreen(core, new JSONObject((String) args[1]));
                case "ad_provider_splash_event_instance":
                case "ad_provider_reward_event_instance":
                case "ad_provider_interstitial_event_instance":
                    return onEvent(core, new JSONObject((String) args[1]));
                default:
                    return 1;
            }
        } catch (JSONException | ClassCastException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Accepts a creative of this format whose kind the core can present for it. */
    private int load(Core core, String format, Object[] args) throws JSONException {
        byte[] bytes = args[1] instanceof byte[] ? (byte[]) args[1] : new byte[0];
        if (bytes.length == 0) return 0;
        JSONObject creative = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String kind = creative.optString("kind");
        boolean presentable = "template".equals(kind) || "video".equals(kind)
                || ("web".equals(kind) && !"splash".equals(format));
        if (!format.equals(creative.optString("format")) || !presentable) return 0;
        core.format = format;
        core.creative = creative;
        return 1;
    }

    private int presentSplash(Core core, int hostToken, JSONObject facts) {
        if (core.creative == null) return -1;
        if (!facts.optBoolean("visible")) return ShowHostFacts.ADMISSION_REJECTED;
        DirichletRuntime.AdSurface surface = runtime.surface(core.instance.instanceId());
        FrameLayout root = InlineAdSurfaceHost.root(hostToken);
        if (surface == null || !(surface.host instanceof SplashProviderHost) || root == null) return -1;
        Context context = root.getContext();
        FrameLayout content = new FrameLayout(context);
        root.addView(content, match());
        TextView skip = control(context, "Skip");
        skip.setOnClickListener(view -> finish(core, "onAdSkip"));
        root.addView(skip, corner(Gravity.TOP | Gravity.END));
        FrameLayout logo = new FrameLayout(context);
        root.addView(logo, corner(Gravity.BOTTOM | Gravity.START));
        try {
            ((SplashProviderHost) surface.host).bindSplashSurface(context, content, skip,
                    new ProviderInteractionViews(Collections.singletonList(content), Collections.singletonList(content), null),
                    new ProviderAttributionSlots(logo));
        } catch (RuntimeException bindFailure) {
            return -1;
        }
        playVideoIfAny(core, content);
        return 1;
    }

    private int presentFullscreen(Core core, JSONObject facts) {
        if (core.creative == null) return -1;
        if (!facts.optBoolean("visible")) return ShowHostFacts.ADMISSION_REJECTED;
        DirichletRuntime.AdSurface surface = runtime.surface(core.instance.instanceId());
        if (surface == null || !(surface.host instanceof FullscreenProviderHost) || surface.activity == null) return -1;
        FullscreenProviderHost host = (FullscreenProviderHost) surface.host;
        Activity activity = surface.activity;
        FrameLayout root = host.createFullscreenRoot(activity);
        if (root == null) return -1;
        root.setBackgroundColor(Color.BLACK);
        activity.addContentView(root, match());
        core.fullscreenRoot = root;
        FrameLayout creativeRoot = new FrameLayout(activity);
        root.addView(creativeRoot, match());
        TextView close = control(activity, "Close");
        close.setOnClickListener(view -> finish(core, null));
        root.addView(close, corner(Gravity.TOP | Gravity.END));
        FrameLayout logo = new FrameLayout(activity);
        root.addView(logo, corner(Gravity.BOTTOM | Gravity.START));
        if ("web".equals(core.creative.optString("kind"))) {
            try {
                mountWebCreative(core, activity, creativeRoot);
                return 1;
            } catch (Exception packagingFailure) {
                detach(core);
                return -1;
            }
        }
        try {
            host.bindFullscreenSurface(activity, root, creativeRoot, close,
                    new ProviderInteractionViews(Collections.singletonList(creativeRoot),
                            Collections.singletonList(creativeRoot), null),
                    new ProviderAttributionSlots(logo));
        } catch (RuntimeException bindFailure) {
            detach(core);
            return -1;
        }
        playVideoIfAny(core, creativeRoot);
        return 1;
    }

    /**
     * Packs the creative's page into a verified archive in the app's cache and mounts it on a web
     * creative surface of the runtime; the page's messages come back through onCreativeWebEvent.
     */
    private void mountWebCreative(Core core, Activity activity, ViewGroup container) throws Exception {
        int instanceId = core.instance.instanceId();
        byte[] page = core.creative.optString("html", "").getBytes(StandardCharsets.UTF_8);
        byte[] manifest = new JSONObject().put("files", new JSONObject().put("index.html", sha256(page)))
                .toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(page);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest);
        }
        File archive = new File(activity.getCacheDir(), "dirichlet-creative-" + instanceId + ".zip");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            out.write(zipped.toByteArray());
        }
        JSONObject config = new JSONObject()
                .put("contract", "web-creative-host/v1")
                .put("instance_id", instanceId)
                .put("surface_id", 1)
                .put("package", new JSONObject()
                        .put("creative_key", core.creative.optString("creative_id"))
                        .put("entrypoint", "index.html")
                        .put("archive_uri", "file:" + archive.getAbsolutePath())
                        .put("package_hash", sha256(zipped.toByteArray()))
                        .put("maximum_archive_bytes", 1 << 20))
                .put("context", new JSONObject().put("format", core.format))
                .put("allowed_events", new JSONArray(Arrays.asList("creative.ready", "creative.click", "creative.close")))
                .put("allowed_actions", new JSONArray(Collections.singletonList("open_landing")))
                .put("network_policy", new JSONObject().put("allowed_hosts", new JSONArray()));
        com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView view =
                runtime.createCreativeView(activity, instanceId, 1);
        container.addView(view, match());
        view.setPackageConfig(config.toString());
    }

    /**
     * A web creative's accepted message: ready shows the ad (and starts a reward's timer), a click
     * or landing action clicks it.
     */
    void onCreativeWebEvent(int instanceId, int surfaceId, String message) {
        Core core = cores.get(instanceId);
        if (core == null) return;
        main.post(() -> {
            JSONObject event;
            try {
                event = new JSONObject(message);
            } catch (JSONException e) {
                return;
            }
            if (core.ended) return;
            switch (event.optString("type")) {
                case "creative.ready":
                    if (!core.shown) {
                        core.shown = true;
                        showFullscreen(core);
                    }
                    break;
                case "creative.click":
                case "creative.action":
                    emit(core, "onAdClick", null);
                    break;
                case "creative.close":
                    finish(core, null);
                    break;
                case "creative.host_error":
                    emit(core, "onError", json("message", event.optString("reason")));
                    break;
                default:
                    break;
            }
        });
    }

    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private int onEvent(Core core, JSONObject event) throws JSONException {
        int kind = event.optInt("kind");
        if (core.exitGuard) return onExitGuardEvent(core, kind);
        switch (kind) {
            case 1: // bound
                if (core.shown || core.ended) return 1;
                core.shown = true;
                long duration = duration(core);
                if ("splash".equals(core.format)) {
                    emit(core, "onSplashRenderSuccess", new JSONObject().put("countdown_ms", duration));
                    emit(core, "onAdShow", null);
                    schedule(core, duration, () -> {
                        emit(core, "onAdTimeOver", null);
                        finish(core, null);
                    });
                } else {
                    showFullscreen(core);
                }
                return 1;
            case 2: // bind failed
            case 13: // event queue overflow
                emit(core, "onError", new JSONObject().put("message", event.optString("message")));
                return 1;
            case 4: // clicked
                if (!core.ended) emit(core, "onAdClick", new JSONObject().put("callback", event.optInt("callback")));
                return 1;
            case 3:
            case 5:
            case 6:
            case 7:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The exit guard shows a capsule with the time left until the reward (the length of the ad's
     * creative) once the provider shows, and tells on the provider's close whether that time had
     * run out.
     */
    private int onExitGuardEvent(Core core, int kind) throws JSONException {
        switch (kind) {
            case 3: // provider shown
                long countdown = duration(core);
                emit(core, "onRewardFallbackCapsuleShow", new JSONObject()
                        .put("text", "Reward in " + (countdown + 999) / 1000 + "s").put("countdown_ms", countdown));
                schedule(core, countdown, () -> {
                    core.countdownComplete = true;
                    emit(core, "onRewardFallbackCountdownComplete", json("text", "Reward earned"));
                });
                return 1;
            case 22: // provider closed
                emit(core, "onRewardFallbackProviderCloseEvaluated",
                        new JSONObject().put("early", !core.countdownComplete));
                return 1;
            case 19: // capsule clicked: the player asks to leave the ad
                emit(core, "onAdClose", null);
                return 1;
            case 4:
            case 20:
            case 21:
                return 1;
            default:
                return 0;
        }
    }

    /** The ad's length, from its creative. */
    private static long duration(Core core) {
        return core.creative == null ? DEFAULT_DURATION_MS : core.creative.optLong("duration_ms", DEFAULT_DURATION_MS);
    }

    /**
     * A fullscreen ad is on screen. A reward is earned when its video plays through, or when the
     * time of a template or web page is up.
     */
    private void showFullscreen(Core core) {
        emit(core, "onAdShow", null);
        if ("reward".equals(core.format) && core.videoHandle == 0) schedule(core, duration(core), () -> reward(core));
    }

    private void reward(Core core) {
        if (core.ended) return;
        try {
            emit(core, "onRewardVerify", new JSONObject()
                    .put("success", true)
                    .put("amount", core.creative.optInt("reward_amount", 1))
                    .put("name", core.creative.optString("reward_name", ""))
                    .put("code", 0)
                    .put("message", "")
                    .put("reward_source", core.creative.optString("network", "")));
        } catch (JSONException ignored) {
        }
    }

    /** Ends the presentation: an optional event first, then close. */
    private void finish(Core core, String event) {
        if (core.ended) return;
        if (event != null) emit(core, event, null);
        emit(core, "onAdClose", null);
        end(core);
    }

    private void end(Core core) {
        core.ended = true;
        if (core.timer != null) main.removeCallbacks(core.timer);
        if (core.videoHandle != 0) {
            runtime.getVideoPlayer().destroy(core.videoHandle);
            core.videoHandle = 0;
        }
        runtime.releaseCreativeView(core.instance.instanceId());
        detach(core);
    }

    private void detach(Core core) {
        View root = core.fullscreenRoot;
        core.fullscreenRoot = null;
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    private void playVideoIfAny(Core core, ViewGroup container) {
        String url = core.creative.optString("video_url", "");
        if (!"video".equals(core.creative.optString("kind")) || url.isEmpty()) return;
        VideoPlayer player = runtime.getVideoPlayer();
        if (!videoCallbacksSet) {
            videoCallbacksSet = true;
            player.setPreparedCallback(handle -> emitForVideo(handle, "onVideoPrepared", null));
            player.setFirstFrameCallback(handle -> emitForVideo(handle, "onVideoPlay", null));
            player.setCompleteCallback(handle -> {
                Core owner = videoOwner(handle);
                emitForVideo(handle, "onVideoComplete", json("argument", (long) (player.getDuration(handle) * 1000)));
                if (owner != null && "reward".equals(owner.format)) reward(owner);
            });
            player.setErrorCallback((handle, what, message) -> emitForVideo(handle, "onVideoError", json("message", message)));
        }
        core.videoHandle = player.create(url);
        container.addView(player.acquireViewForMount(core.videoHandle), match());
        player.play(core.videoHandle);
    }

    private Core videoOwner(int handle) {
        for (Core core : cores.values()) {
            if (core.videoHandle == handle) return core;
        }
        return null;
    }

    private void emitForVideo(int handle, String event, JSONObject payload) {
        Core core = videoOwner(handle);
        if (core != null) emit(core, event, payload);
    }

    private void schedule(Core core, long delayMs, Runnable task) {
        if (core.timer != null) main.removeCallbacks(core.timer);
        core.timer = () -> {
            if (!core.ended) task.run();
        };
        main.postDelayed(core.timer, delayMs);
    }

    private static void emit(Core core, String event, JSONObject payload) {
        core.instance.deliver(event, payload == null ? "{}" : payload.toString());
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static TextView control(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static FrameLayout.LayoutParams corner(int gravity) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity);
    }
}
