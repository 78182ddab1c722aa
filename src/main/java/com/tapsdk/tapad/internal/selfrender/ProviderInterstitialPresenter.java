/*
 * Runs one interstitial show on the main thread. It checks the Activity, initializes the WASM core
 * runtime, loads the core module and checks four exports; then on the runtime queue it creates an
 * ad instance and loads the normalized creative, and back on the main thread asks the core to
 * present. The core drives the native surface through the FullscreenProviderHost methods and
 * reports its lifecycle through onCallback, which is forwarded to HostEvents; provider view events
 * go the other way through accept and send. Most failures before show switch to a fixed Android
 * fallback interstitial, while failures after show close the host. The disposed flag gates each
 * asynchronous step, and dispose tears down the fallback, core instance and provider once.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AndroidInterstitialFallback;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.FullscreenProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages the WASM-owned full screen lifecycle with native rendering and failure fallback. */
public final class ProviderInterstitialPresenter implements AdCallbackListener, FullscreenProviderHost,
        ProviderEventSink, IoniaPlaybackSource {
    private static final String TAG = "ProviderInterstitialPresenter";
    private static final String FN_LOAD = "ad_load_normalized_interstitial_instance";
    private static final String FN_EVENT = "ad_provider_interstitial_event_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String FN_RENDER = "ad_render_interstitial";
    /**
     * Cap on events queued while bindFullscreenSurface runs; reaching it drops the queue and
     * reports an overflow failure to the core.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    private final Context context;
    private final WeakReference<Activity> activityRef;
    private final ProviderInterstitialSession session;
    final ProviderInterstitialSession.HostEvents hostEvents;
    /**
     * Moves work to the main thread; fallback, failure reporting, closing and shake actions all
     * run through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by dispose; async steps check it so late callbacks do nothing, except the core's
     * provider release callback.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Lets releaseInterstitialProvider run at most once, whether reached from dispose, the
     * fallback or the core's release callback.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Holds events accepted during binding so they reach the core after the bind-ready event, in
     * arrival order.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();

    /**
     * Starts empty, so instance() returns null and send does nothing until prepareOnRuntime stores
     * the created reference.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private boolean binding;
    /**
     * Set by the core's onAdShow or by the fallback; it decides whether a later failure starts the
     * fallback or closes the host.
     */
    private boolean shown;
    boolean fallbackActive;
    /**
     * Makes onPresentationStarted reach the host once, whether it comes from present or from the
     * fallback.
     */
    private boolean codebitShowReported;
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * All provider interaction views, used as the candidate targets of shake motion actions.
     */
    private List<View> providerClickCandidates = Collections.emptyList();
    private ProviderInteractionViews providerInteractionViews = new ProviderInteractionViews(null, null, null);
    private View primaryActionView;
    /**
     * View handed to the host's onShow and onClick; each accepted event with a source view
     * replaces it.
     */
    private View latestClickView;

    private ProviderInterstitialPresenter(Activity activity,
                                          ProviderInterstitialSession session,
                                          ProviderInterstitialSession.HostEvents hostEvents) {
        // Only the application context is held strongly; the Activity is held weakly and checked
        // before each use.
        this.context = activity == null ? null : activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
    }

    /**
     * start may re-post itself to the main thread, so this can return before any work has begun.
     */
    public static ProviderInterstitialPresenter show(Activity activity,
                                                     ProviderInterstitialSession session,
                                                     ProviderInterstitialSession.HostEvents hostEvents) {
        ProviderInterstitialPresenter presenter =
                new ProviderInterstitialPresenter(activity, session, hostEvents);
        presenter.start();
        return presenter;
    }

    private void start() {
        // Re-posts itself when called off the main thread, so the checks and the module load below
        // always start on main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        Activity activity = activityRef.get();
        // These cases go through failBeforeShow rather than the fallback, which needs a usable
        // Activity itself.
        if (context == null || session == null || hostEvents == null || !isUsable(activity)) {
            failBeforeShow("Interstitial launch Activity is unavailable");
            return;
        }
        WasmRuntimeController controller = WasmRuntimeController.getInstance();
        if (!controller.ensureRewardCoreInitialized(context)) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        // onLoaded continues in prepare; a load error switches to the fixed fallback.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception error) {
                startFixedFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) return;
        // All four exports must exist before an instance is created; the first missing one is
        // named in the fallback reason.
        String[] required = new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER};
        for (String function : required) {
            if (!module.hasFunction(function)) {
                startFixedFallback("Core Interstitial provider export is unavailable: " + function);
                return;
            }
        }
        // Instance creation and the synchronous load run on the runtime queue; if the queue
        // refuses the task, the fallback starts at once.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFixedFallback("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // onCallback is registered as the callback target of the new instance.
            WeakReference<WasmAdInstance> createdRef = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = createdRef.get();
            // If dispose ran meanwhile, the new instance is disposed at once. The posted fallback
            // then sees disposed and does nothing.
            if (instance == null || disposed.get()) {
                if (instance != null) instance.dispose();
                startFixedFallback("Core Interstitial instance could not be created");
                return;
            }
            instanceRef = createdRef;
            // The surface is registered here without an Activity, and again in present with the
            // Activity.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Only a result of 1 is accepted. Any other value, for example 0 or -3, goes to the
            // fallback with the code in the reason.
            int loadResult = module.callIntSync(FN_LOAD, instance.instanceId(),
                    session.normalizedInterstitialCreative(), loadMeta().toString());
            if (loadResult != 1) {
                startFixedFallback("Core rejected normalized Interstitial: " + loadResult);
                return;
            }
            // Presenting touches the Activity, so it moves back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable error) {
            startFixedFallback("Core Interstitial preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        // If the Activity ended or dispose ran between load and present, a render failure is
        // reported instead of a fallback.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforeShow("Interstitial Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // The host hears that presentation started before the core is asked to present, even
            // if presenting then fails.
            reportCodebitShowOnce(activity);
            // Before show, an admission rejection becomes a render failure and any other result of
            // zero or less starts the fallback. A positive result, or any result once shown, is
            // ignored, and the core's callbacks drive what follows.
            instance.module().callInt(FN_PRESENT, result -> {
                if (ShowHostFacts.isAdmissionRejection(result) && !shown && !disposed.get()) {
                    failBeforeShow("Core rejected Interstitial presentation: " + result);
                    return;
                }
                if (result <= 0 && !shown && !disposed.get()) {
                    startFixedFallback("Core Interstitial attach failed: " + result);
                }
            }, instance.instanceId(),
                    ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable error) {
            startFixedFallback("Provider Interstitial presentation could not start");
        }
    }

    @Override public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createInterstitialRoot(activity);
    }

    /**
     * Older overload: the dynamic action views fill only the middle slot of
     * ProviderInteractionViews.
     */
    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot,
                                      View callbackView, List<View> dynamicActionViews,
                                      ProviderAttributionSlots expectedSlots) {
        bindFullscreenSurface(activity, root, creativeRoot, callbackView,
                new ProviderInteractionViews(null, dynamicActionViews, null), expectedSlots);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot,
                                      View callbackView, ProviderInteractionViews interactionViews,
                                      ProviderAttributionSlots expectedSlots) {
        // While binding is true, accept queues events instead of sending them. It is cleared after
        // the bind-ready event is sent.
        binding = true;
        try {
            primaryActionView = callbackView;
            providerInteractionViews = interactionViews == null
                    ? new ProviderInteractionViews(null, null, null)
                    : interactionViews;
            providerClickCandidates = providerInteractionViews.allViews();
            // Falls back to creativeRoot when there are no interaction views, so onShow gets a
            // view even before any click.
            latestClickView = providerClickCandidates.isEmpty() ? creativeRoot : providerClickCandidates.get(0);
            session.bindInterstitial(activity, root, creativeRoot, providerInteractionViews, expectedSlots, this);
            // The ready event goes out before the queue is drained, and the drain stops if dispose
            // runs partway through.
            send(ProviderEvent.simple(1));
            binding = false;
            while (!bindingEvents.isEmpty() && !disposed.get()) send(bindingEvents.removeFirst());
        } catch (Throwable error) {
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, error.getMessage()));
            throw error;
        }
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> dynamicActionViews) {
        return updateFullscreenInteractionViews(new ProviderInteractionViews(
                null, dynamicActionViews, null));
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews givenInteractionViews) {
        // Works only on the main thread and before dispose; otherwise returns false without
        // touching the session.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper()) return false;
        ProviderInteractionViews views = givenInteractionViews == null
                ? new ProviderInteractionViews(null, null, null)
                : givenInteractionViews;
        boolean replaced = session.updateInterstitialInteractionViews(
                views.getClickViews(), views.getCreativeViews(), views.getDirectDownloadViews());
        // Local state changes only when the session accepts the new views. Otherwise click
        // resolution and shake keep the old views.
        if (replaced) {
            providerInteractionViews = views;
            providerClickCandidates = views.allViews();
            // Picks the first creative view whose whole parent chain is VISIBLE, or else the first
            // non-null one. A null or empty list keeps the old primary view.
            View visibleCreativeView = firstEffectivelyVisibleView(views.getCreativeViews());
            if (visibleCreativeView != null) primaryActionView = visibleCreativeView;
        }
        return replaced;
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String reason) {
        send(ProviderEvent.failed(2, -1, reason));
    }

    /**
     * Core loss before show falls back; after show it closes the host.
     */
    @Override public void onFullscreenCoreUnavailable() {
        if (!shown) {
            startFixedFallback("Core became unavailable before Interstitial show");
            return;
        }
        closeAfterCoreFailure("Core became unavailable after Interstitial show");
    }

    /**
     * Release is handled even after dispose so the provider is still freed; every other callback
     * is dropped once disposed.
     */
    @Override public void onCallback(String callback, String argumentJson) {
        if (disposed.get() && !"onProviderInterstitialRelease".equals(callback)) return;
        if ("onProviderInterstitialRelease".equals(callback)) { releaseProvider(); return; }
        // A positive trigger runs a shake action and skips the switch. A zero or missing trigger
        // falls through to the switch, which ignores this name.
        if ("onProviderInterstitialClickRequest".equals(callback)) {
            int trigger = json(argumentJson).optInt("trigger", 0);
            if (trigger > 0) {
                performProviderMotionAction(trigger);
                return;
            }
        }
        JSONObject args = json(argumentJson);
        switch (callback) {
            case "onError":
            case "onVideoError":
                if (!shown) startFixedFallback(args.optString("message", "Core Interstitial error"));
                else closeAfterCoreFailure(args.optString("message", "Core Interstitial error"));
                break;
            case "onFallbackTerminal":
                // Outcome 1 or 3, or any outcome once shown, closes the host. Any other outcome
                // before show starts the fallback, including the default 2 when the key is absent.
                int outcome = args.optInt("outcome", 2);
                if (outcome == 1 || outcome == 3 || shown) {
                    closeAfterCoreFailure(args.optString("detail", "Core fallback closed"));
                } else {
                    startFixedFallback(args.optString("detail", "Core fallback failed"));
                }
                break;
            // Received but deliberately left without action.
            case "onFallbackTakeoverStarted":
            case "onCoreRuntimeFatal":
                break;
            case "onProviderDownloadStart":
                hostEvents.onDownloadStart(args.optLong("app_size"), args.optString("app_name"),
                        args.optString("file_name"));
                break;
            case "onProviderInstalled":
                hostEvents.onInstalled(args.optLong("app_size"), args.optString("app_name"),
                        args.optString("file_name"));
                break;
            case "onProviderDownloadError":
                hostEvents.onDownloadFailure(args.optLong("app_size"), args.optLong("total_bytes"),
                        args.optLong("current_bytes"), args.optString("app_name"),
                        args.optString("file_name"), args.optInt("argument", -1),
                        args.optString("message"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(args.optLong("app_size"), args.optLong("total_bytes"),
                        args.optLong("current_bytes"), args.optString("app_name"),
                        args.optString("file_name"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(args.optLong("app_size"), args.optLong("total_bytes"),
                        args.optString("app_name"), args.optString("file_name"));
                break;
            case "onVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onVideoPlay":
                hostEvents.onVideoStart();
                break;
            case "onVideoResume":
                hostEvents.onVideoResume();
                break;
            case "onVideoPause":
                hostEvents.onVideoPause();
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(args.optLong("argument", 0));
                break;
            case "onAdShow":
                // Set before onShow so later errors close the host instead of falling back.
                shown = true;
                hostEvents.onShow(latestClickView);
                break;
            case "onAdClick":
                hostEvents.onClick(latestClickView);
                break;
            case "onAdClose":
                // dispose runs even if the host's onClose throws.
                try { hostEvents.onClose(); } finally { dispose(); }
                break;
            default:
                break;
        }
    }

    private void performProviderMotionAction(int trigger) {
        // Posted to the main thread and skipped if disposed by then.
        mainHandler.post(() -> {
            if (disposed.get()) return;
            ProviderMotionAction.performShake(trigger, primaryActionView, providerClickCandidates);
        });
    }

    /**
     * Events of kind 4 are rebuilt as clicked events carrying a resolved callback, with 6200 as
     * the complete-card code and 6201 as the default. For example, a view tagged 10003 yields
     * 10003, and an untagged child of a click view yields 6200.
     */
    @Override public void accept(ProviderEvent event) {
        if (event == null || disposed.get()) return;
        ProviderEvent emittedEvent = event;
        if (emittedEvent.kind == 4) {
            int callback = ProviderClickCallbacks.resolve(emittedEvent.sourceView,
                    providerInteractionViews, 6200, 6201);
            emittedEvent = ProviderEvent.clicked(emittedEvent.sourceView, callback);
        }
        // Any event with a source view updates the view later handed to the host's onShow and
        // onClick.
        if (emittedEvent.sourceView != null) {
            latestClickView = emittedEvent.sourceView;
        }
        if (binding) {
            // With 64 events already queued, the next one clears the queue and ends binding. The
            // core then gets failure kind 13 with -2, and that event is dropped.
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(13, -2,
                        "Interstitial provider event overflow"));
                return;
            }
            bindingEvents.addLast(emittedEvent);
        } else send(emittedEvent);
    }

    private void send(ProviderEvent event) {
        // Does nothing before the instance exists or after it is disposed.
        WasmAdInstance instance = instance();
        if (instance == null || event == null) return;
        // The Core result is not used.
        instance.module().callInt(FN_EVENT, action -> {
        }, instance.instanceId(), event.toJson());
    }

    /**
     * Posted, and skipped once disposed, in fallback or shown. So it runs at most once and never
     * replaces an ad the core has shown. An unusable Activity turns it into a render failure.
     */
    private void startFixedFallback(String reason) {
        mainHandler.post(() -> {
            if (disposed.get() || fallbackActive || shown) return;
            Activity activity = activityRef.get();
            if (!isUsable(activity)) { failBeforeShow(reason); return; }
            // The core instance and provider are released first, so later send calls do nothing.
            disposeCore();
            releaseProvider();
            fallbackActive = true;
            // Marking shown makes later core errors close the host and blocks a second fallback.
            shown = true;
            reportCodebitShowOnce(activity);
            try {
                fallbackSession = AndroidInterstitialFallback.show(activity,
                        new AndroidInterstitialFallback.Callback() {
                            // The fallback has no provider views, so the Activity's decor view is
                            // reported for show and click.
                            @Override public void onShow() { hostEvents.onShow(activity.getWindow().getDecorView()); }
                            @Override public void onClick() { hostEvents.onClick(activity.getWindow().getDecorView()); }
                            @Override public void onClose() {
                                try { hostEvents.onClose(); } finally { dispose(); }
                            }
                        });
            } catch (RuntimeException error) {
                // If the shell throws, the flag is cleared but shown stays true, and the host is
                // closed.
                fallbackActive = false;
                closeAfterCoreFailure("Fixed Interstitial shell could not be attached");
            }
        });
    }

    private void closeAfterCoreFailure(String reason) {
        mainHandler.post(() -> closeHost(this, reason));
    }

    /**
     * Skips a disposed presenter, so the host is closed at most once; dispose runs even if onClose
     * throws.
     */
    public static void closeHost(ProviderInterstitialPresenter presenter, String reason) {
        if (presenter.disposed.get()) {
            return;
        }
        try {
            presenter.hostEvents.onClose();
        } finally {
            presenter.dispose();
        }
    }

    private JSONObject loadMeta() throws JSONException { return session.interstitialLoadFacts().toJson(); }
    /**
     * A disposed instance counts as absent.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }
    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) session.releaseInterstitialProvider();
    }
    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        // The reference is cleared before disposing, so instance() and send stop seeing the
        // instance.
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }
    private void reportCodebitShowOnce(Activity activity) {
        if (codebitShowReported) return;
        codebitShowReported = true;
        hostEvents.onPresentationStarted(activity);
    }

    /**
     * Posted and skipped once disposed, so at most one render failure is reported. It reports
     * LOAD_FAILED with the reason, then disposes.
     */
    private void failBeforeShow(String reason) {
        mainHandler.post(() -> {
            if (disposed.get()) return;
            hostEvents.onRenderFailure(null, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
            dispose();
        });
    }

    /**
     * compareAndSet lets only the first call tear down. The order is queue, fallback shell, core
     * instance, then provider.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) return;
        bindingEvents.clear();
        AndroidInterstitialFallback.Session fallback = fallbackSession;
        fallbackSession = null;
        if (fallback != null) fallback.release();
        disposeCore();
        releaseProvider();
    }

    /**
     * Returns an empty string when no session or load facts exist.
     */
    @Override public String ioniaTriggerCorrelationId() {
        ProviderInterstitialSession.LoadFacts facts = session == null ? null : session.interstitialLoadFacts();
        return facts == null ? "" : facts.requestId();
    }

    /**
     * The track id is returned only when the request id is non-empty; otherwise it returns an
     * empty string.
     */
    @Override public String ioniaWindowKey() {
        ProviderInterstitialSession.LoadFacts facts = session == null ? null : session.interstitialLoadFacts();
        return facts == null || TextUtils.isEmpty(ioniaTriggerCorrelationId())
                ? "" : facts.trackId();
    }

    /**
     * Returns null for a null list or one holding only nulls.
     */
    private static View firstEffectivelyVisibleView(List<View> views) {
        View fallback = null;
        if (views == null) return null;
        for (View view : views) {
            if (view == null) continue;
            if (fallback == null) fallback = view;
            if (isEffectivelyVisibleChain(view)) return view;
        }
        return fallback;
    }

    /**
     * The walk stops at the first parent that is not a View. So a view counts as visible when it
     * and each View ancestor are VISIBLE.
     */
    private static boolean isEffectivelyVisibleChain(View view) {
        View current = view;
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) return false;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    private static List<View> immutableViews(List<View> views) {
        return views == null || views.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(views));
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
    /**
     * Null or malformed JSON yields an empty object, so the opt calls in onCallback return their
     * defaults.
     */
    private static JSONObject json(String json) {
        try { return new JSONObject(json == null ? "{}" : json); } catch (Exception ignored) { return new JSONObject(); }
    }
}
