/*
 * Connects a signed Core Wasm instance to a reward capsule host that may run in this process or in
 * another one, driven by the provider ad's show, click and close signals. Setup goes from the main
 * thread through module loading and onto the runtime queue, where the instance is created and
 * given the load facts. The host starts only after Core accepts the config and the provider is
 * shown. The first host to attach becomes the only one whose events reach Core. Core callbacks are
 * moved to the main thread and become renders, reward reports or closes, and any failure disposes
 * the presenter.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local host events come through RewardCapsuleHost.Callback and other-process host events through
 * OwnerCallback, and both are mapped onto the same Core event kinds.
 */
final class ProviderExitGuardPresenter implements RewardCapsuleHost.Callback,
        RewardCapsuleProcessBridge.OwnerCallback {
    private static final String TAG = "ProviderExitGuardPresenter";
    private static final String FN_LOAD = "ad_load_provider_exit_guard_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    private static final String CORE_MEDIATION_STATUS_CALLBACK =
            "onCoreMediationStatusEvent";

    private static final int EVENT_SHOWN = 3;
    private static final int EVENT_CLICKED = 4;
    private static final int EVENT_EXIT_GUARD_CLICKED = 19;
    private static final int EVENT_EXIT_GUARD_CLOSE_RESULT = 20;
    private static final int EVENT_EXIT_GUARD_HOST_ATTACHED = 21;
    private static final int EVENT_PROVIDER_CLOSED = 22;

    private final Context context;
    private final WeakReference<Activity> launchActivity;
    private final ProviderRewardLoadFacts loadFacts;
    private final ProviderRewardSession.HostEvents hostEvents;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The process id plus a random UUID keys this presenter in both the local host and the process
     * bridge, so every start, render, close and stop call must pass the same value.
     */
    private final String sessionId = Process.myPid() + "-" + UUID.randomUUID();
    /**
     * Volatile because it is written on the main thread but read on the runtime queue and in Core
     * callbacks that arrive on other threads.
     */
    private volatile boolean disposed;
    private boolean coreReady;
    private boolean providerShown;
    private long providerShownAtMs;
    private boolean hostStarted;
    private boolean shownSent;
    private boolean closeRequested;
    /**
     * True while Core is deciding how to handle a provider close; the held runnable in
     * providerCloseCompletion runs once, when the evaluation ends or the presenter is disposed
     * through completeProviderCloseEvaluation.
     */
    private boolean providerCloseEvaluationPending;
    private Runnable providerCloseCompletion;
    /**
     * Stays -1 until a host attaches, and any value of zero or below counts as unselected, so
     * renders and closes go to both the local and remote hosts.
     */
    private int selectedHostPid = -1;
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);

    private ProviderExitGuardPresenter(Activity activity,
                                       ProviderRewardLoadFacts loadFacts,
                                       ProviderRewardSession.HostEvents hostEvents) {
        // Only the application context is kept strongly; the activity is reachable through the
        // weak reference alone.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.launchActivity = new WeakReference<>(activity);
        this.loadFacts = loadFacts;
        this.hostEvents = hostEvents;
    }

    /**
     * Setup starts at once, so with a null argument the caller gets back a presenter that is
     * already disposed.
     */
    public static ProviderExitGuardPresenter prepare(Activity activity,
                                                     ProviderRewardLoadFacts loadFacts,
                                                     ProviderRewardSession.HostEvents hostEvents) {
        ProviderExitGuardPresenter presenter =
                new ProviderExitGuardPresenter(activity, loadFacts, hostEvents);
        presenter.start();
        return presenter;
    }

    private void start() {
        if (context == null || loadFacts == null || hostEvents == null) {
            dispose();
            return;
        }
        // Disposal is checked again inside the block because runOnMain may post it to run later.
        runOnMain(() -> {
            if (disposed
                    || !WasmRuntimeController.getInstance()
                    .ensureRewardCoreInitialized(context)) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (!runtime.isReady()) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            loadWasm(runtime);
        });
    }

    private void loadWasm(DirichletRuntime runtime) {
        runtime.loadModuleFromBundle(
                "core",
                "core/module.wasm",
                "core",
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        // Calls the private two-argument prepare, not the static factory.
                        prepare(runtime, module);
                    }

                    @Override
                    public void onError(Exception exception) {
                        failClosed("signed Core bundle could not be loaded");
                    }
                });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // Both exports must exist before an instance is made, because each later event goes
        // through FN_EVENT.
        if (disposed
                || !module.hasFunction(FN_LOAD)
                || !module.hasFunction(FN_EVENT)) {
            failClosed("provider exit-guard exports are unavailable");
            return;
        }
        // A false return means the work could not be queued, and the presenter shuts down.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(module))) {
            failClosed("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(WasmModule module) {
        try {
            WeakReference<WasmAdInstance> createdRef =
                    WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance created = createdRef.get();
            // Disposal is checked both before and after instanceRef is set: a dispose on the main
            // thread that ran between the checks saw an empty reference and could not release the
            // new instance, so this thread does it.
            if (created == null || disposed) {
                if (created != null) {
                    created.dispose();
                }
                failClosed("Core exit-guard instance could not be created");
                return;
            }
            instanceRef = createdRef;
            if (disposed) {
                created.dispose();
                instanceRef = new WeakReference<>(null);
                return;
            }
            // Core's answer decides the outcome: 1 marks Core ready, 0 disposes without a message,
            // and any other value goes through failClosed.
            int result = module.callIntSync(FN_LOAD, created.instanceId(),
                    loadMeta().toString());
            if (result == 0) {
                dispose();
                return;
            }
            if (result != 1) {
                failClosed("Core rejected exit-guard config: " + result);
                return;
            }
            // coreReady is written only on the main thread, where maybeStartHost also reads it.
            main.post(() -> {
                if (disposed) {
                    return;
                }
                coreReady = true;
                maybeStartHost();
            });
        } catch (Throwable error) {
            // Throwable also catches the JSONException that loadMeta may throw.
            failClosed("Core exit-guard preparation failed");
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    private void onCallback(String name, String payloadJson) {
        if (disposed) {
            return;
        }
        // The payload is parsed on the main thread, and a null or malformed payload becomes an
        // empty object.
        runOnMain(() -> handleCallback(name, json(payloadJson)));
    }

    private void handleCallback(String name, JSONObject payload) {
        if (disposed) {
            return;
        }
        if (CORE_MEDIATION_STATUS_CALLBACK.equals(name)) {
            CoreMediationTelemetryBridge.report(payload);
            return;
        }
        if ("onRewardFallbackCapsuleShow".equals(name)
                || "onRewardFallbackCapsuleUpdate".equals(name)
                || "onRewardFallbackCountdownComplete".equals(name)) {
            render(payload);
            return;
        }
        if ("onRewardFallbackProviderCloseEvaluated".equals(name)) {
            completeProviderCloseEvaluation();
            return;
        }
        // Each field must have its exact JSON type, or the whole event is dropped without telling
        // hostEvents.
        if ("onRewardVerify".equals(name)) {
            Object success = payload.opt("success");
            Object amount = payload.opt("amount");
            Object rewardName = payload.opt("name");
            Object code = payload.opt("code");
            Object message = payload.opt("message");
            Object source = payload.opt("reward_source");
            if (!(success instanceof Boolean)
                    || !(amount instanceof Number)
                    || !(rewardName instanceof String)
                    || !(code instanceof Number)
                    || !(message instanceof String)
                    || !(source instanceof String)) {
                return;
            }
            long rewardAmount = ((Number) amount).longValue();
            long rewardCode = ((Number) code).longValue();
            // Values are checked as longs before the int cast so they cannot wrap; an amount of
            // 3000000000 is dropped rather than becoming negative, while a fractional amount such
            // as 2.5 is truncated to 2 by longValue.
            if (rewardAmount < Integer.MIN_VALUE
                    || rewardAmount > Integer.MAX_VALUE
                    || rewardCode < Integer.MIN_VALUE
                    || rewardCode > Integer.MAX_VALUE) {
                return;
            }
            hostEvents.onRewardVerified((Boolean) success,
                    (int) rewardAmount,
                    (String) rewardName,
                    (int) rewardCode,
                    (String) message,
                    (String) source);
            return;
        }
        // Only the first onAdClose is acted on. Close goes to the local host when no host is
        // selected or this process was chosen, and to the remote side when none is selected or
        // another process was chosen, so with no selection both get it.
        if ("onAdClose".equals(name)
                && !closeRequested) {
            closeRequested = true;
            if (selectedHostPid <= 0 || selectedHostPid == Process.myPid()) {
                RewardCapsuleHost.getInstance().close(context, sessionId);
            }
            if (selectedHostPid <= 0 || selectedHostPid != Process.myPid()) {
                RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
            }
        }
    }

    private void render(JSONObject payload) {
        if (selectedHostPid <= 0 || selectedHostPid == Process.myPid()) {
            RewardCapsuleHost.getInstance().render(context, sessionId, payload);
        }
        // Returns only when this process is the selected host; otherwise, including the unselected
        // case, the payload also goes to the remote side.
        if (selectedHostPid > 0 && selectedHostPid == Process.myPid()) {
            return;
        }
        RewardCapsuleProcessBridge.getInstance().renderRemote(context, sessionId, payload);
    }

    /**
     * The show time is recorded even after disposal, but maybeStartHost ignores it once disposed.
     */
    public void onProviderShown() {
        runOnMain(() -> {
            providerShown = true;
            providerShownAtMs = SystemClock.elapsedRealtime();
            maybeStartHost();
        });
    }

    public void onProviderClicked() {
        runOnMain(() -> {
            // Clicks before the host has started never reach Core.
            if (!disposed && hostStarted) {
                sendEvent(EVENT_CLICKED);
            }
        });
    }

    public void onProviderClosed(Runnable closeProvider) {
        runOnMain(() -> {
            if (closeProvider == null) {
                return;
            }
            // When Core cannot evaluate the close, the presenter is disposed before the provider's
            // close runs. A second close that arrives while one is pending takes this path, and
            // dispose drops the runnable that was held earlier.
            if (disposed
                    || closeRequested
                    || !coreReady
                    || providerCloseEvaluationPending) {
                disposeOnMain();
                closeProvider.run();
                return;
            }
            providerCloseEvaluationPending = true;
            providerCloseCompletion = closeProvider;
            JSONObject message = hostFact(null);
            try {
                message.put("kind", EVENT_PROVIDER_CLOSED);
            } catch (Exception error) {
                completeProviderCloseEvaluation();
                return;
            }
            // The held close finishes on whichever comes first, the Core evaluated callback or the
            // end of the FN_EVENT call; the second one finds the pending flag cleared and does
            // nothing.
            sendEvent(message, this::completeProviderCloseEvaluation);
        });
    }

    /**
     * Can be called more than once, because disposeOnMain returns early once disposed is set.
     */
    public void dispose() {
        runOnMain(this::disposeOnMain);
    }

    private void maybeStartHost() {
        // Runs after whichever of coreReady and providerShown arrives second, and hostStarted
        // limits the start to once.
        if (disposed || !coreReady || !providerShown || hostStarted) {
            return;
        }
        hostStarted = true;
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        // The owner is registered before the remote start so that attach callbacks from the other
        // process can find this presenter.
        bridge.registerOwner(sessionId, this);
        if (!shownSent) {
            shownSent = true;
            JSONObject shown = new JSONObject();
            try {
                shown.put("kind", EVENT_SHOWN);
                // The show time is clamped at zero before it is sent.
                shown.put("monotonic_ms", Math.max(0L, providerShownAtMs));
            } catch (Exception error) {
                return;
            }
            sendEvent(shown, null);
        }
        // Both the local host and the remote host are started; the first to attach is chosen by
        // selectHost.
        RewardCapsuleHost.getInstance().start(
                context,
                sessionId,
                launchActivity.get(),
                this);
        bridge.startRemote(context, sessionId);
    }

    private void sendEvent(int kind) {
        JSONObject message = new JSONObject();
        try {
            message.put("kind", kind);
        } catch (Exception error) {
            return;
        }
        sendEvent(message, null);
    }

    private void sendEvent(JSONObject event, Runnable completion) {
        WasmAdInstance instance = instance();
        // With no live instance the completion runs right away, so a pending provider close still
        // finishes.
        if (instance == null) {
            if (completion != null) {
                completion.run();
            }
            return;
        }
        // The completion ignores Core's integer result and runs after any answer.
        instance.module().callInt(FN_EVENT, result -> {
            if (completion != null) {
                completion.run();
            }
        }, instance.instanceId(), event.toString());
    }

    private void disposeOnMain() {
        if (disposed) {
            return;
        }
        // The flag is set first so callbacks already on their way return early, and the held close
        // runnable is cleared so a late evaluated callback cannot run it.
        disposed = true;
        providerCloseEvaluationPending = false;
        providerCloseCompletion = null;
        RewardCapsuleHost.getInstance().stop(context, sessionId);
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
        // The reference is cleared before the instance is disposed, so instance() returns null
        // from this point on.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private void completeProviderCloseEvaluation() {
        if (!providerCloseEvaluationPending) {
            return;
        }
        providerCloseEvaluationPending = false;
        Runnable completion = providerCloseCompletion;
        providerCloseCompletion = null;
        // Disposal comes before the held runnable, so the presenter is fully torn down by the time
        // the provider's close goes on.
        disposeOnMain();
        if (completion != null) {
            completion.run();
        }
    }

    @Override
    public void onHostAttached(RewardCapsuleHost.HostEvent event) {
        // Only the first attached host, local or remote, produces an attach event; later attaches
        // from other processes are ignored.
        if (!selectHost(Process.myPid())) {
            return;
        }
        JSONObject message = hostFact(event);
        try {
            message.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception error) {
            return;
        }
        sendEvent(message, null);
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !selectHost(event.remotePid)) {
            return;
        }
        JSONObject message = remoteHostFact(event);
        try {
            message.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception error) {
            return;
        }
        sendEvent(message, null);
    }

    @Override
    public void onHostClick(RewardCapsuleHost.HostEvent event) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    /**
     * Resume and pause reach the runtime only from the selected host and only while a live
     * instance exists.
     */
    @Override
    public void onHostResumed(RewardCapsuleHost.HostEvent event) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerResume(instance.instanceId());
        }
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerResume(instance.instanceId());
        }
    }

    @Override
    public void onHostPaused(RewardCapsuleHost.HostEvent event) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerPause(instance.instanceId());
        }
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerPause(instance.instanceId());
        }
    }

    @Override
    public void onCloseResult(RewardCapsuleHost.HostEvent event,
                              boolean accepted,
                              String reason) {
        if (!isSelectedHost(Process.myPid())) {
            return;
        }
        handleCloseResult(hostFact(event), accepted, reason);
    }

    @Override
    public void onRemoteCloseResult(RewardCapsuleProcessBridge.RemoteEvent event,
                                    boolean accepted,
                                    String reason) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        handleCloseResult(remoteHostFact(event), accepted, reason);
    }

    private void handleCloseResult(JSONObject message,
                                   boolean accepted,
                                   String reason) {
        // A null message is replaced with an empty object so that the kind, argument and message
        // fields can still be sent.
        JSONObject event = message != null ? message : new JSONObject();
        try {
            event.put("kind", EVENT_EXIT_GUARD_CLOSE_RESULT);
            event.put("argument", accepted ? 1 : 0);
            event.put("message", safe(reason));
        } catch (Exception error) {
            dispose();
            return;
        }
        // hostEvents.onClose runs only when the host accepted the close, and finally disposes the
        // presenter after Core sees the result even if onClose throws.
        sendEvent(event, () -> {
            try {
                if (accepted) {
                    hostEvents.onClose();
                }
            } finally {
                dispose();
            }
        });
    }

    /**
     * A null event gives an empty object; the pid is clamped to zero or above and null names
     * become empty strings.
     */
    private static JSONObject hostFact(RewardCapsuleHost.HostEvent event) {
        JSONObject out = new JSONObject();
        try {
            if (event != null) {
                out.put("remote_pid", Math.max(0, event.processId));
                out.put("remote_process_name", safe(event.processName));
                out.put("remote_activity_name", safe(event.activityName));
            }
        } catch (Exception ignored) {
            return out;
        }
        return out;
    }

    private static JSONObject remoteHostFact(RewardCapsuleProcessBridge.RemoteEvent event) {
        JSONObject out = new JSONObject();
        try {
            if (event != null) {
                out.put("remote_pid", Math.max(0, event.remotePid));
                out.put("remote_process_name", safe(event.remoteProcessName));
                out.put("remote_activity_name", safe(event.remoteActivityName));
            }
        } catch (Exception ignored) {
            return out;
        }
        return out;
    }

    /**
     * The first positive pid wins and is passed to the bridge, and later calls return true only
     * for that pid. For example, if pid 1234 attaches first and pid 5678 attaches later, 5678 gets
     * false and its events are ignored. When another process wins, the local host is stopped.
     */
    private boolean selectHost(int processId) {
        if (disposed || processId <= 0) {
            return false;
        }
        if (selectedHostPid > 0) {
            return selectedHostPid == processId;
        }
        selectedHostPid = processId;
        RewardCapsuleProcessBridge.getInstance().selectHost(context, sessionId, processId);
        if (processId != Process.myPid()) {
            RewardCapsuleHost.getInstance().stop(context, sessionId);
        }
        return true;
    }

    private boolean isSelectedHost(int processId) {
        return !disposed && processId > 0 && selectedHostPid == processId;
    }

    /**
     * The message is not used; the call only brings about disposal on the main thread.
     */
    private void failClosed(String message) {
        runOnMain(() -> dispose());
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        // Returns null when the instance was collected or disposed, so callers never use a dead
        // instance.
        return instance == null || instance.isDisposed() ? null : instance;
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs inline and at once; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    private static JSONObject json(String raw) {
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

}
