/*
 * Runs a provider-supplied splash ad through a Wasm core module and switches to a native Android
 * fallback splash when any step fails. `show` builds the presenter and calls `start` on the main
 * thread, which readies the runtime and loads the module. `prepare` checks the exports and moves
 * to the runtime queue. There `prepareOnRuntime` creates an instance and loads the creative, then
 * posts `present` back to the main thread to attach the root view and start presentation. Core
 * callbacks arrive in `onCallback` and are mapped to host events, while provider events enter
 * through `accept` and are forwarded to the core. The `disposed` flag makes teardown happen once
 * and `fallbackActive` makes the fallback start once.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.AndroidSplashFallback;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SplashProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the core's callback listener, the host the provider binds its surface through, and the
 * sink for provider events, so one object links all three sides.
 */
public final class ProviderSplashPresenter
        implements AdCallbackListener, SplashProviderHost, ProviderEventSink {
    private static final String TAG = "ProviderSplashPresenter";

    /**
     * `prepare` requires all four exports before going on; in this class `FN_RENDER` is only
     * checked for presence.
     */
    private static final String FN_LOAD = "ad_load_normalized_splash_instance";
    private static final String FN_EVENT = "ad_provider_splash_event_instance";
    private static final String FN_PRESENT = "ad_present_splash_instance_v2";
    private static final String FN_RENDER = "ad_render_splash";
    /**
     * Cap on events queued during a bind; the 65th queued event drops the queue and reports an
     * overflow failure instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    /**
     * Both references are weak so the presenter does not keep the container or Activity alive, and
     * every use checks them again for null.
     */
    private final WeakReference<ViewGroup> containerRef;
    private final WeakReference<Activity> activityRef;
    private final Context context;
    private final ProviderSplashSession session;
    private final ProviderSplashSession.HostEvents hostEvents;
    private final ProviderSplashSession.LoadFacts loadFacts;
    private final String fallbackImageUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by `dispose` and checked at each asynchronous entry point, so work posted before
     * teardown does nothing after it.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Ensures `releaseSplashProvider` runs at most once, whether the core requests it or `dispose`
     * does.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Holds events raised while `binding` is true, in arrival order, until the bind finishes.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();
    /**
     * Empty until `prepareOnRuntime` creates an instance; `disposeCoreOnly` empties it again.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private FrameLayout root;
    private AndroidSplashFallback.Session fallbackSession;
    /**
     * -1 means no inline host registration; only positive tokens from
     * `InlineAdSurfaceHost.register` are released or taken over.
     */
    private int hostToken = -1;
    private boolean fallbackActive;
    /**
     * `rendered` and `shown` are shared by the core and fallback paths, so `onSplashBound` and
     * `onShow` reach the host at most once.
     */
    private boolean rendered;
    private boolean shown;
    /**
     * Once set, a later `onAdClose` does not send `onClose`, because the host has already been
     * told the splash timed out.
     */
    private boolean timeOver;
    private boolean binding;
    /**
     * Makes the "surface bound" event (kind 1) go to the core only on the first successful bind.
     */
    private boolean surfaceBound;
    /**
     * Most recent source view from the provider, used as the view for show and click callbacks and
     * for motion actions.
     */
    private View latestClickView;
    private ProviderInteractionViews providerInteractionViews =
            new ProviderInteractionViews(null, null, null);

    private ProviderSplashPresenter(
            @NonNull ViewGroup container,
            @Nullable Activity activity,
            @NonNull ProviderSplashSession session,
            @NonNull ProviderSplashSession.HostEvents hostEvents,
            @NonNull ProviderSplashSession.LoadFacts loadFacts,
            @Nullable String fallbackImageUrl
    ) {
        this.containerRef = new WeakReference<>(container);
        this.activityRef = new WeakReference<>(activity);
        // Only the application context is kept; a null here, meaning no Activity was found, makes
        // `start` fail without a surface.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.session = session;
        this.hostEvents = hostEvents;
        this.loadFacts = loadFacts;
        this.fallbackImageUrl = safe(fallbackImageUrl);
    }

    /**
     * Entry point; may be called from any thread, because `start` reposts itself to the main
     * thread. Keep the returned presenter to call `dispose` later.
     */
    public static ProviderSplashPresenter show(
            @NonNull ViewGroup container,
            @NonNull ProviderSplashSession session,
            @NonNull ProviderSplashSession.HostEvents hostEvents,
            @NonNull ProviderSplashSession.LoadFacts loadFacts,
            @Nullable String fallbackImageUrl
    ) {
        Activity activity = resolveActivity(container);
        ProviderSplashPresenter presenter = new ProviderSplashPresenter(
                container, activity, session, hostEvents, loadFacts, fallbackImageUrl
        );
        presenter.start();
        return presenter;
    }

    private void start() {
        // Everything after this point touches views or host callbacks, so it runs only on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        if (disposed.get()) {
            return;
        }
        // A missing Activity or container gives up at once with a render failure and close; there
        // is nothing to draw a fallback into.
        if (context == null || session == null || hostEvents == null || loadFacts == null
                || containerRef.get() == null || !isUsable(activityRef.get())) {
            failWithoutSurface("Splash container Activity is unavailable");
            return;
        }
        if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(context)) {
            startFallback("Core runtime is unavailable");
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFallback("Core runtime is unavailable");
            return;
        }
        // Loading is asynchronous; a load error switches to the fallback splash instead of failing
        // the ad.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(@NonNull WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(@NonNull Exception error) {
                startFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(@NonNull DirichletRuntime runtime, @NonNull WasmModule module) {
        if (disposed.get()) {
            return;
        }
        // Example: a module without `ad_render_splash` falls back with that name in the reason,
        // before any instance is created.
        for (String name : new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER}) {
            if (!module.hasFunction(name)) {
                startFallback("Core Splash provider export is unavailable: " + name);
                return;
            }
        }
        // A false return means the runtime queue would not take the task, so nothing further would
        // ever run.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFallback("Core runtime queue is unavailable");
        }
    }

    /**
     * Runs on the runtime queue. The instance reports back through `onCallback`; if the presenter
     * was disposed while the instance was being created, the new instance is disposed at once.
     */
    private void prepareOnRuntime(@NonNull DirichletRuntime runtime, @NonNull WasmModule module) {
        final WasmAdInstance instance;
        try {
            WeakReference<WasmAdInstance> ref = WasmAdInstance.create(module, this::onCallback);
            instance = ref.get();
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFallback("Core Splash instance could not be created");
                return;
            }
            instanceRef = ref;
            // Registers this presenter as host and event sink for the instance id before the load
            // call; `present` registers again once the Activity is known.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);

            // Blocking call on the runtime queue; only 1 counts as accepted, so results such as 0
            // or -3 start the fallback with that code in the reason.
            int loadResult = module.callIntSync(
                    FN_LOAD,
                    instance.instanceId(),
                    session.normalizedSplashCreative(),
                    loadMeta().toString()
            );
            if (loadResult != 1) {
                startFallback("Core rejected normalized Splash: " + loadResult);
                return;
            }
            // Posted to the main thread because presenting creates and attaches views.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable throwable) {
            startFallback("Core Splash preparation failed");
        }
    }

    private void present(@NonNull DirichletRuntime runtime, @NonNull WasmAdInstance instance) {
        if (disposed.get() || instance.isDisposed()) {
            return;
        }
        ViewGroup container = containerRef.get();
        Activity activity = activityRef.get();
        if (container == null || !isUsable(activity)) {
            startFallback("Splash container ended before present");
            return;
        }
        try {
            // Removing the container's other children lets the splash root fill the container
            // alone.
            root = session.createSplashRoot(container.getContext());
            if (root == null) {
                throw new IllegalStateException("Provider Splash root is null");
            }
            container.removeAllViews();
            container.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            hostEvents.onPresentationStarted(activity);

            runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // A non-positive token means registration failed; the throw sends control to the catch
            // and the fallback.
            hostToken = InlineAdSurfaceHost.register(root, AdType.SplashAd);
            if (hostToken <= 0) {
                throw new IllegalStateException("Inline Splash host registration failed");
            }
            // Asynchronous; positive results need no action here because later progress arrives
            // through `onCallback`. Admission rejections are checked first, so they end the ad
            // with a render failure and no fallback, and other non-positive results fall back.
            instance.module().callInt(
                    FN_PRESENT,
                    result -> {
                        if (ShowHostFacts.isAdmissionRejection(result) && !disposed.get()) {
                            failWithoutSurface("Core rejected Splash presentation: " + result);
                            return;
                        }
                        if (result <= 0 && !disposed.get()) {
                            startFallback("Core Splash attach failed: " + result);
                        }
                    },
                    instance.instanceId(),
                    hostToken,
                    ShowHostFacts.forInline(root)
            );
        } catch (Throwable throwable) {
            startFallback("Provider Splash presentation could not start");
        }
    }

    @Override
    public boolean updateSplashInteractionViews(@Nullable ProviderInteractionViews views) {
        ProviderInteractionViews safe = views != null
                ? views
                : new ProviderInteractionViews(null, null, null);
        boolean acknowledged = session.updateSplashInteractionViews(
                safe.getClickViews(),
                safe.getCreativeViews(),
                safe.getDirectDownloadViews()
        );
        if (acknowledged) {
            providerInteractionViews = safe;
        }
        return acknowledged;
    }

    @Override
    public void bindSplashSurface(
            @Nullable Context bindContext,
            @Nullable FrameLayout content,
            @Nullable View skipView,
            @Nullable List<View> clickables,
            @Nullable ProviderAttributionSlots slots
    ) {
        bindSplashSurface(
                bindContext,
                content,
                skipView,
                new ProviderInteractionViews(clickables, clickables, null),
                slots
        );
    }

    @Override
    public void bindSplashSurface(
            @Nullable Context bindContext,
            @NonNull FrameLayout content,
            @Nullable View skipView,
            @Nullable ProviderInteractionViews views,
            @Nullable ProviderAttributionSlots slots
    ) {
        Activity activity = activityRef.get();
        if (!isUsable(activity)) {
            throw new IllegalStateException("Splash Activity is unavailable during bind");
        }
        binding = true;
        try {
            latestClickView = skipView;
            ProviderInteractionViews safeViews = views != null
                    ? views
                    : new ProviderInteractionViews(null, null, null);
            providerInteractionViews = safeViews;
            session.bindSplash(
                    activity,
                    content,
                    skipView,
                    safeViews,
                    slots,
                    this
            );
            if (!surfaceBound) {
                surfaceBound = true;
                send(ProviderEvent.simple(1));
            }
            // Deliver the events queued while the provider was binding.
            binding = false;
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable throwable) {
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(
                    2,
                    -1,
                    throwable.getMessage()
            ));
            throw throwable;
        }
    }

    @Nullable
    @Override
    public FrameLayout createSplashRoot(@NonNull Context bindContext) {
        return session.createSplashRoot(bindContext);
    }

    @Override
    public void accept(@Nullable ProviderEvent event) {
        if (event == null || disposed.get() || fallbackActive) {
            return;
        }
        ProviderEvent routed = event.kind == 4
                ? ProviderEvent.clicked(
                        event.sourceView,
                        ProviderClickCallbacks.resolve(
                                event.sourceView,
                                providerInteractionViews,
                                6100,
                                6108
                        )
                )
                : event;
        if (routed.sourceView != null) {
            latestClickView = routed.sourceView;
        }
        // On overflow, binding mode ends and a failure (kind 13, code -2) is sent. The overflowing
        // event is dropped, and later events from the same bind go out directly.
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(
                        13,
                        -2,
                        "Splash provider event queue overflow"
                ));
                return;
            }
            bindingEvents.addLast(routed);
            return;
        }
        send(routed);
    }

    /**
     * Drops the event silently when the instance is gone or disposed; the core's result is not
     * awaited.
     */
    private void send(@Nullable ProviderEvent event) {
        WasmAdInstance instance = instance();
        if (instance == null || event == null) {
            return;
        }
        instance.module().callInt(
                FN_EVENT,
                // The event result is not used.
                result -> {
                },
                instance.instanceId(),
                event.toJson()
        );
    }

    /**
     * Can be reached from the runtime queue or from callbacks, so it hops to the main thread, and
     * it runs at most once per presenter.
     */
    private void startFallback(@NonNull String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        if (disposed.get() || fallbackActive) {
            return;
        }
        fallbackActive = true;
        // Takes the root back from the inline host so the fallback draws in the same view.
        // Resetting the token keeps `dispose` from releasing it a second time.
        if (hostToken > 0) {
            FrameLayout reclaimed = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (reclaimed != null) {
                root = reclaimed;
            }
            hostToken = -1;
        }
        // Covers failures before `present` created a root; the core instance is then disposed so
        // later `send` calls drop.
        ensureFallbackRoot();
        disposeCoreOnly();
        // With no root, the fallback cannot be drawn, so the ad ends with a render failure.
        if (root == null) {
            failWithoutSurface(reason);
            return;
        }
        fallbackSession = AndroidSplashFallback.show(root, fallbackImageUrl, new AndroidSplashFallback.Listener() {
            @Override
            public void onShow(long countdownMs) {
                if (!rendered) {
                    rendered = true;
                    hostEvents.onSplashBound(root, countdownMs);
                }
                if (!shown) {
                    shown = true;
                    hostEvents.onShow(root);
                }
            }

            @Override
            public void onValidShow() {
            }

            // A skip reports skipped and then close; a natural end reports time over only. Both
            // paths dispose.
            @Override
            public void onFinished(boolean skipped) {
                if (skipped) {
                    hostEvents.onSplashSkipped();
                    hostEvents.onClose();
                } else {
                    timeOver = true;
                    hostEvents.onSplashTimeOver();
                }
                dispose();
            }
        });
    }

    /**
     * Same attach steps as `present` but without inline host registration; presentation start is
     * reported only while the Activity is still usable.
     */
    private void ensureFallbackRoot() {
        if (root != null) {
            return;
        }
        ViewGroup container = containerRef.get();
        if (container == null) {
            return;
        }
        root = session.createSplashRoot(container.getContext());
        if (root == null) {
            return;
        }
        container.removeAllViews();
        container.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        Activity activity = activityRef.get();
        if (isUsable(activity)) {
            hostEvents.onPresentationStarted(activity);
        }
    }

    @Override
    public void onCallback(@Nullable String event, @Nullable String payload) {
        // Handled even after dispose so the provider is still released exactly once.
        if ("onProviderSplashRelease".equals(event)) {
            releaseProvider();
            return;
        }
        if (disposed.get()) {
            return;
        }
        if ("onProviderSplashClickRequest".equals(event)) {
            // Run the requested motion action on the main thread.
            int trigger = json(payload).optInt("trigger", 0);
            if (trigger > 0) {
                mainHandler.post(() ->
                        session.performSplashMotionAction(latestClickView, trigger));
            }
            return;
        }
        // A malformed or null payload becomes an empty object, so the opt* reads below fall back
        // to their defaults, such as a countdown of 0.
        JSONObject data = json(payload);
        switch (event) {
            case "onSplashRenderSuccess" -> {
                if (!rendered) {
                    rendered = true;
                    hostEvents.onSplashBound(root, data.optLong("countdown_ms"));
                }
            }
            case "onAdShow" -> {
                if (!shown) {
                    shown = true;
                    hostEvents.onShow(firstNonNull(latestClickView, root));
                }
            }
            case "onAdSkip" -> hostEvents.onSplashSkipped();
            case "onAdTimeOver" -> {
                timeOver = true;
                hostEvents.onSplashTimeOver();
            }
            case "onAdClick" -> hostEvents.onClick(firstNonNull(latestClickView, root));
            // `onClose` is skipped after a time-over, and `dispose` sits in `finally` so teardown
            // happens even if the host callback throws.
            case "onAdClose" -> {
                try {
                    if (!timeOver) {
                        hostEvents.onClose();
                    }
                } finally {
                    dispose();
                }
            }
            case "onVideoPause" -> hostEvents.onVideoPause();
            case "onVideoComplete" -> hostEvents.onVideoComplete(data.optLong("argument"));
            case "onVideoResume" -> hostEvents.onVideoResume();
            case "onVideoPrepared" -> hostEvents.onVideoPrepared();
            case "onVideoPlay" -> hostEvents.onVideoStart();
            case "onProviderDownloadStart" -> hostEvents.onDownloadStart(
                    data.optLong("app_size"),
                    data.optString("app_name"),
                    data.optString("file_name")
            );
            case "onProviderDownloadPause" -> hostEvents.onDownloadPause(
                    data.optLong("app_size"),
                    data.optLong("total_bytes"),
                    data.optLong("current_bytes"),
                    data.optString("app_name"),
                    data.optString("file_name")
            );
            case "onProviderDownloadComplete" -> hostEvents.onDownloadComplete(
                    data.optLong("app_size"),
                    data.optLong("total_bytes"),
                    data.optString("app_name"),
                    data.optString("file_name")
            );
            case "onProviderDownloadError" -> hostEvents.onDownloadFailure(
                    data.optLong("app_size"),
                    data.optLong("total_bytes"),
                    data.optLong("current_bytes"),
                    data.optString("app_name"),
                    data.optString("file_name"),
                    data.optInt("argument", -1),
                    data.optString("message")
            );
            case "onProviderInstalled" -> hostEvents.onInstalled(
                    data.optLong("app_size"),
                    data.optString("app_name"),
                    data.optString("file_name")
            );
            // Uses the payload message as the reason, or the event name when there is none.
            case "onError", "onCoreRuntimeFatal" -> startFallback(data.optString("message", event));
            default -> {
            }
        }
    }

    @Override
    public void onSplashSurfaceBindFailed(@NonNull String reason) {
        // Reported to the core with the same kind 2 and code -1 as a bind that throws.
        send(ProviderEvent.failed(2, -1, reason));
    }

    @Override
    public void onSplashCoreUnavailable() {
        startFallback("Core Splash runtime became unavailable");
    }

    @Nullable
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance != null && !instance.isDisposed() ? instance : null;
    }

    private void disposeCoreOnly() {
        // The reference is cleared before disposing, so `send` and `instance()` see no instance
        // from then on.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Reports a render failure with the LOAD_FAILED code, then close, then disposes; `root` may
     * still be null here.
     */
    private void failWithoutSurface(@NonNull String reason) {
        if (disposed.get()) {
            return;
        }
        hostEvents.onRenderFailure(root, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
        hostEvents.onClose();
        dispose();
    }

    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) {
            session.releaseSplashProvider();
        }
    }

    /**
     * Runs once, guarded by compareAndSet. Teardown order: queued events, fallback session, inline
     * host token, core instance, provider, then detaching and emptying the root.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        AndroidSplashFallback.Session currentFallbackSession = fallbackSession;
        fallbackSession = null;
        if (currentFallbackSession != null) {
            currentFallbackSession.release();
        }
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCoreOnly();
        releaseProvider();
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
    }

    @NonNull
    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    @NonNull
    private static JSONObject json(@Nullable String payload) {
        try {
            return new JSONObject(payload != null ? payload : "{}");
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static boolean isUsable(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    @Nullable
    private static Activity resolveActivity(@Nullable View view) {
        Context context = view != null ? view.getContext() : null;
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }

    @NonNull
    private static String safe(@Nullable String value) {
        return value != null ? value : "";
    }

    @Nullable
    private static View firstNonNull(@Nullable View primary, @Nullable View fallback) {
        return primary != null ? primary : fallback;
    }
}
