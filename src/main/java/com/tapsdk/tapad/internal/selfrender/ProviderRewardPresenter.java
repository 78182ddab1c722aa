/*
 * Drives one rewarded ad through the core. start() moves to the main thread, checks the Activity
 * and runtime, and loads the core module. prepare() checks three exports and queues
 * prepareOnRuntime(), which creates the instance, registers this object as its surface host and
 * loads the normalized creative. present() then asks the core to show the ad over the Activity,
 * and the core calls back into this object as fullscreen host to bind views. Provider events go to
 * the core through accept() and send(), and core callbacks arrive in onCallback(). fail() and the
 * close callback both end through dispose(), whose flag lets onClose be reported at most once.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Presents a core-rendered rewarded ad through the core module, on a fullscreen surface over the
 * Activity. The reward, like every other outcome, comes from the core's callbacks. A failure before
 * the show ends the ad as a render failure and a close. dispose() ends everything once.
 */
public final class ProviderRewardPresenter implements AdCallbackListener, FullscreenProviderHost, ProviderEventSink {
    /**
     * Export names in the core module. prepare() requires all three before it creates an instance.
     */
    private static final String FN_LOAD = "ad_load_normalized_reward_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    private static final String FN_PRESENT = "ad_present_reward_instance_v2";

    /**
     * Holds the application context, so the Activity is referenced only weakly below. This is null
     * when no Activity was given, and start() then fails.
     */
    private final Context context;
    private final WeakReference<Activity> activityRef;
    private final ProviderRewardSession session;
    private final ProviderRewardSession.HostEvents hostEvents;
    private final ProviderRewardLoadFacts loadFacts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Ensures session.releaseRewardProvider() runs at most once.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Stays empty until prepareOnRuntime() stores the instance and is emptied again by dispose().
     * send() drops events while it is empty.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    /**
     * Never null. Click tagging in accept() reads the views that were last bound or accepted here.
     */
    private ProviderInteractionViews interactionViews = new ProviderInteractionViews(null, null, null);
    /**
     * The view reported to onShow and onClick. It starts as the bound creative root and then
     * follows the latest event that names a source view.
     */
    private View latestClickView;
    /**
     * Set on the main thread by onAdShow. From then on fail() reports only the close, with no
     * render failure.
     */
    private boolean shown;

    private ProviderRewardPresenter(Activity activity, ProviderRewardSession session,
                                    ProviderRewardSession.HostEvents hostEvents, ProviderRewardLoadFacts loadFacts) {
        this.context = activity == null ? null : activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
        this.loadFacts = loadFacts;
    }

    /**
     * Returns at once while loading and presenting continue asynchronously. The returned presenter
     * can be disposed to stop them.
     */
    public static ProviderRewardPresenter show(Activity activity, ProviderRewardSession session,
                                               ProviderRewardSession.HostEvents hostEvents,
                                               ProviderRewardLoadFacts loadFacts) {
        ProviderRewardPresenter presenter = new ProviderRewardPresenter(activity, session, hostEvents, loadFacts);
        presenter.start();
        return presenter;
    }

    private void start() {
        // Re-posts itself, so every check and call below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        // A missing argument, or an Activity that is gone, finishing or destroyed, ends the ad at
        // once through fail().
        if (context == null || session == null || hostEvents == null || loadFacts == null
                || !isUsable(activityRef.get())) {
            fail("Reward launch Activity is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Both the controller's init result and the runtime's own readiness must hold.
        if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context) || !runtime.isReady()) {
            fail("Core runtime is unavailable");
            return;
        }
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception error) {
                fail("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // The presenter may have been disposed while the module was loading.
        if (disposed.get()) return;
        for (String function : new String[]{FN_LOAD, FN_EVENT, FN_PRESENT}) {
            if (!module.hasFunction(function)) {
                fail("Core Reward export is unavailable: " + function);
                return;
            }
        }
        // Instance creation and the synchronous load call run on the runtime's queue. A false
        // result means the task was not queued.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            fail("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // create() returns a weak reference, so it is read right away, while the module holds
            // the instance.
            WasmAdInstance instance = WasmAdInstance.create(module, this).get();
            // If the presenter was disposed meanwhile, the new instance is released. The fail()
            // that follows then does nothing, because its posted task sees the disposed flag.
            if (instance == null || disposed.get()) {
                if (instance != null) instance.dispose();
                fail("Core Reward instance could not be created");
                return;
            }
            instanceRef = new WeakReference<>(instance);
            // First registration, without an Activity. present() registers the surface again with
            // the Activity once that Activity is confirmed usable.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Only a result of exactly 1 is accepted. Any other value, such as 0 or -3, ends the
            // ad with that number in the reason.
            int loadResult = module.callIntSync(FN_LOAD, instance.instanceId(),
                    session.normalizedRewardCreative(), loadFacts.toJson().toString());
            if (loadResult != 1) {
                fail("Core rejected normalized Reward: " + loadResult);
                return;
            }
            // Presenting touches the Activity, so it hops back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable error) {
            fail("Core Reward preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        // The Activity may have finished, or the presenter been disposed, while the load ran on
        // the runtime queue.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            fail("Reward Activity ended before present");
            return;
        }
        runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
        hostEvents.onPresentationStarted(activity);
        // The call is asynchronous. A result of 0 or less ends the ad only if onAdShow has not
        // arrived; positive results are ignored.
        instance.module().callInt(FN_PRESENT, result -> {
            if (result <= 0 && !shown) fail("Core Reward presentation failed: " + result);
        }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
    }

    @Override
    public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createRewardRoot(activity);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot, View callbackView,
                                      List<View> dynamicActionViews, ProviderAttributionSlots expectedSlots) {
        // A flat list is treated as creative views, with no click or direct-download views.
        bindFullscreenSurface(activity, root, creativeRoot, callbackView,
                new ProviderInteractionViews(null, dynamicActionViews, null), expectedSlots);
    }

    /** The bound event reaches the core after the provider drew its views. */
    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot, View callbackView,
                                      ProviderInteractionViews views, ProviderAttributionSlots expectedSlots) {
        // A null argument becomes an empty set, so accept() never resolves clicks against null.
        interactionViews = views == null ? new ProviderInteractionViews(null, null, null) : views;
        latestClickView = creativeRoot;
        session.bindReward(activity, root, creativeRoot, interactionViews, expectedSlots, this);
        session.onProviderViewAcquired(creativeRoot);
        // Kind 1. send() drops it if the instance is already gone.
        send(ProviderEvent.simple(1));
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> dynamicActionViews) {
        // Unlike the interaction variant, this leaves interactionViews unchanged.
        return session.updateRewardCreativeViews(dynamicActionViews);
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews views) {
        ProviderInteractionViews safe = views == null ? new ProviderInteractionViews(null, null, null) : views;
        boolean replaced = session.updateRewardInteractionViews(safe.getClickViews(), safe.getCreativeViews(),
                safe.getDirectDownloadViews());
        // Refused views are not kept, so click tagging keeps matching what the session actually
        // has bound.
        if (replaced) interactionViews = safe;
        return replaced;
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String reason) {
        // Kind 2 with code -1 goes to the core. The ad is not ended here.
        send(ProviderEvent.failed(2, -1, reason));
    }

    @Override
    public void onFullscreenCoreUnavailable() {
        fail("Core became unavailable");
    }

    /** Clicks are tagged like the interstitial's: 6200 inside the click views, otherwise 6201. */
    @Override
    public void accept(ProviderEvent event) {
        // Events arriving after dispose are dropped.
        if (event == null || disposed.get()) return;
        // Only kind 4 is rebuilt, with its resolved callback. Every other kind passes through
        // unchanged.
        ProviderEvent routed = event.kind == 4
                ? ProviderEvent.clicked(event.sourceView,
                ProviderClickCallbacks.resolve(event.sourceView, interactionViews, 6200, 6201))
                : event;
        // Any event that names a source view, not only clicks, becomes the view reported on show
        // and click.
        if (routed.sourceView != null) latestClickView = routed.sourceView;
        send(routed);
    }

    @Override
    public void onCallback(String event, String payload) {
        // WasmAdInstance delivers these on the main thread, so they run in order with fail()
        // tasks.
        if (disposed.get() || event == null) return;
        JSONObject data = json(payload);
        switch (event) {
            case "onAdShow":
                // Set before notifying the host, so a later failure is reported as a close only.
                shown = true;
                hostEvents.onShow(latestClickView);
                break;
            case "onAdClick":
                hostEvents.onClick(latestClickView);
                break;
            case "onRewardVerify":
                // Fields missing from the payload fall back to false, 0 and "".
                hostEvents.onRewardVerified(data.optBoolean("success"), data.optInt("amount"),
                        data.optString("name"), data.optInt("code"), data.optString("message"),
                        data.optString("reward_source"));
                break;
            case "onAdClose":
                // dispose() runs even if the host throws. Pending fail() tasks then see the
                // disposed flag, so onClose is not repeated.
                try {
                    hostEvents.onClose();
                } finally {
                    dispose();
                }
                break;
            case "onError":
            case "onVideoError":
                // Uses the payload's "message", or the event name when it has none; fail() adds a
                // render failure only before the show.
                fail(data.optString("message", event));
                break;
            case "onVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onVideoPlay":
                hostEvents.onVideoStart();
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(data.optLong("argument", 0));
                break;
            // Other event names are ignored.
            default:
                break;
        }
    }

    /**
     * The core's result is ignored. Without a live instance the event is dropped, for example a
     * click that arrives before prepareOnRuntime() stored the instance.
     */
    private void send(ProviderEvent event) {
        WasmAdInstance instance = instanceRef.get();
        if (instance == null || instance.isDisposed()) return;
        instance.module().callInt(FN_EVENT, result -> {
        }, instance.instanceId(), event.toJson());
    }

    /** Ends the ad on the main thread: a render failure before the show, then the close. */
    private void fail(String reason) {
        // Posted so host callbacks run on the main thread even when fail() is called from the
        // runtime queue or a loader callback.
        mainHandler.post(() -> {
            if (disposed.get()) return;
            try {
                if (!shown) hostEvents.onRenderFailure(null, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
                hostEvents.onClose();
            } finally {
                dispose();
            }
        });
    }

    public void dispose() {
        // Only the first call goes on; later calls return here.
        if (!disposed.compareAndSet(false, true)) return;
        WasmAdInstance instance = instanceRef.get();
        // Cleared before the instance is disposed, so send() stops reaching the core.
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
        // The provider is released once, whether the instance was ever created or not.
        if (providerReleased.compareAndSet(false, true)) session.releaseRewardProvider();
    }

    private static boolean isUsable(Activity activity) {
        // A finishing or destroyed Activity cannot take a new surface.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A null or malformed payload becomes an empty object, so every opt read returns its default.
     */
    private static JSONObject json(String payload) {
        try {
            return new JSONObject(payload == null ? "{}" : payload);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
