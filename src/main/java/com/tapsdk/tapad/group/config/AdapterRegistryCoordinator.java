/*
 * Runs one adapter initialization round at a time: the bindings are passed as facts to a native
 * registry session, which answers with batches of commands (initialize, publish, skip, cleanup)
 * that this class carries out. Every change to the current run happens on the runtime queue
 * reached through post. Adapter construction and initialization run on an IO executor and post
 * their outcome back. That outcome is applied to the session to get the next batch. Published
 * network ids are exposed through the volatile readyAdapters snapshot, which is reset to empty on
 * replace, cancel, failure and close. Completion hears from a run once its terminal batch resolves
 * or when it fails closed. A run closed by replace or cancel reports nothing.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdapterRegistryCoordinator {

    /**
     * Receives the run's request epoch so callers can match a result to their request. It is
     * called on the caller's thread when replace cannot post, and otherwise from work running on
     * the runtime queue.
     */
    public interface Completion {
        void onComplete(long requestEpoch, boolean succeeded, int code, String message);
    }

    /**
     * Stage values written to the "stage" field of each observation payload.
     */
    private static final int OBSERVATION_INITIALIZE_START = 1;
    private static final int OBSERVATION_INITIALIZE_RESULT = 2;
    private static final int OBSERVATION_PUBLISH = 3;
    private static final int OBSERVATION_SKIP = 4;
    /**
     * Completion codes for an IO executor that refused the init task and for a runtime queue that
     * refused a post.
     */
    private static final int INIT_EXECUTOR_REJECTED = -9505;
    private static final int RUNTIME_UNAVAILABLE = -9502;

    private final Context context;
    private final Completion completion;
    /**
     * Only touched inside queued work. Every queued step compares its captured run against this
     * field and drops itself when they differ, which is how late results from a replaced,
     * cancelled or failed run are discarded.
     */
    private Run current;
    /**
     * Written on the queue and by replace and cancel, read from any thread by readyAdapters(). It
     * is always swapped for a new object and never modified in place.
     */
    private volatile ReadyAdapters readyAdapters = ReadyAdapters.EMPTY;

    public AdapterRegistryCoordinator(Context context, Completion completion) {
        // Keeps the application context, because the context outlives the call in async adapter
        // work.
        this.context = context.getApplicationContext();
        this.completion = completion;
    }

    /**
     * Clears the snapshot at once, so callers see no ready adapters until the new run publishes.
     * The list is copied so that later changes by the caller do not reach the queued work.
     */
    public void replace(long requestEpoch, List<Binding> bindings) {
        readyAdapters = ReadyAdapters.EMPTY;
        List<Binding> safeBindings = bindings == null ? new ArrayList<Binding>() : new ArrayList<>(bindings);
        // When the queue refuses the task, failure is reported synchronously on the calling
        // thread.
        if (!post(() -> replaceOnQueue(requestEpoch, safeBindings))) {
            completion.onComplete(requestEpoch, false, RUNTIME_UNAVAILABLE,
                    "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528");
        }
    }

    /**
     * May be empty either because nothing is published or because the snapshot's epoch is not
     * positive.
     */
    public ReadyAdapters readyAdapters() {
        return readyAdapters;
    }

    public void updatePublisherSettings(JSONObject publisherConfig,
                                        String runtimeGlobalSettings,
                                        String managerConfig) {
        if (publisherConfig == null) return;
        // The JSON is serialized on the caller's thread, so the queued task parses its own
        // snapshot. A refused post is silently dropped here.
        String configText = publisherConfig.toString();
        post(
                () -> updatePublisherSettingsOnQueue(
                        configText, runtimeGlobalSettings, managerConfig
                )
        );
    }

    /**
     * No completion is reported for a cancelled run; the snapshot is cleared now and the session
     * is closed later on the queue.
     */
    public void cancel() {
        readyAdapters = ReadyAdapters.EMPTY;
        post(this::closeCurrent);
    }

    private void replaceOnQueue(long requestEpoch, List<Binding> bindings) {
        // Closing first makes any pending callbacks of the previous run fail their current-run
        // check.
        closeCurrent();
        // Insertion order is kept, and it decides the order of facts handed to the native begin.
        Map<Integer, Binding> byId = new LinkedHashMap<>();
        for (Binding binding : bindings) {
            // One bad entry rejects the whole list. For example, two bindings with id 3: the
            // second put returns the first, so the completion gets -9501 and no run is created.
            if (binding == null
                    || binding.networkType == null
                    || binding.networkType.getValue() < 0
                    || byId.put(binding.networkType.getValue(), binding) != null) {
                completion.onComplete(requestEpoch, false, -9501,
                        "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528");
                return;
            }
        }
        Run run = new Run(requestEpoch, byId);
        current = run;
        begin(run);
    }

    /**
     * The facts follow the bindings' order. A RegistryException from begin becomes the completion
     * status through failClosed.
     */
    private void begin(Run run) {
        if (current != run) return;
        List<AdapterRegistryNativeBridge.Fact> facts = new ArrayList<>(run.bindings.size());
        for (Binding binding : run.bindings.values()) {
            facts.add(binding.fact);
        }
        try {
            AdapterRegistryNativeBridge.Session session =
                    AdapterRegistryNativeBridge.begin(facts);
            run.session = session;
            consume(run, session.initialCommands);
        } catch (AdapterRegistryNativeBridge.RegistryException error) {
            failClosed(run, error.status);
        }
    }

    private void consume(Run run, AdapterRegistryNativeBridge.CommandBatch batch) {
        if (current != run) return;
        // The three counts must not exceed the binding count, and terminal must be set exactly
        // when they add up to it. With 3 bindings, counts 2+1+0 must be terminal, while 1+0+0
        // marked terminal fails with -9504.
        if (batch.readyCount + batch.failedCount + batch.unavailableCount > run.bindings.size()
                || batch.terminal
                != ((
                batch.readyCount
                        + batch.failedCount
                        + batch.unavailableCount
        ) == run.bindings.size())) {
            failClosed(run, -9504);
            return;
        }
        // Commands run in order; an unknown network id or command code aborts the whole run.
        for (AdapterRegistryNativeBridge.Command command : batch.commands) {
            Binding binding = run.bindings.get(command.networkId);
            if (binding == null) {
                failClosed(run, -9504);
                return;
            }
            switch (command.command) {
                case 1: // initialize
                    // The version mismatch notice is raised before initialization begins.
                    if (command.hasPartnerVersionAdvisory()) {
                        AdnVersionMismatchNotifier.notify(
                                context,
                                binding.networkType,
                                binding.fact.pinnedPartnerVersion,
                                binding.fact.actualPartnerVersion,
                                binding.showAdnVersionMismatchToast
                        );
                    }
                    initialize(run, binding, command.lifecycleToken);
                    break;
                case 2: // publish
                    // The instance is recorded by a task that initialize posts before calling the
                    // adapter; if it is absent, the run fails closed.
                    AdapterInitializer initializer = run.instances.get(command.networkId);
                    if (initializer == null) {
                        failClosed(run, -9504);
                        return;
                    }
                    // Record first, then rebuild the snapshot, so the observation follows a
                    // snapshot that already includes this id.
                    run.published.put(command.networkId, initializer);
                    publishReadyNetworkIds(run);
                    observe(run, binding, OBSERVATION_PUBLISH, command.reason, false, 0, "", 0L);
                    break;
                // A skipped network is only observed; nothing is created or released.
                case 4: // skip
                    observe(
                            run,
                            binding,
                            OBSERVATION_SKIP,
                            command.reason,
                            false,
                            0,
                            "",
                            0L
                    );
                    break;
                case 3: // cleanup
                case 5: // cleanup of a published adapter
                    // Both cleanup kinds drop the id from published and from instances and refresh
                    // the snapshot; the adapter itself is not called.
                    run.published.remove(command.networkId);
                    run.instances.remove(command.networkId);
                    publishReadyNetworkIds(run);
                    break;
                default:
                    failClosed(run, -9504);
                    return;
            }
        }
        // terminalDelivered keeps the terminal completion to at most one call per run.
        if (batch.terminal && !run.terminalDelivered) {
            completeTerminal(run, batch);
        }
    }

    private void completeTerminal(Run run, AdapterRegistryNativeBridge.CommandBatch batch) {
        // The core bridge turns the three counts into the outcome. Its JSON supplies succeeded,
        // code and message, defaulting to false, -1 and empty. A failing bridge call fails the run
        // with its status instead.
        MediationRuntimeCoreBridge.Result result =
                MediationRuntimeCoreBridge.resolveAdapterRegistryTerminal(
                        batch.readyCount, batch.failedCount, batch.unavailableCount
                );
        if (!result.isSuccess()) {
            failClosed(run, result.status);
            return;
        }
        run.terminalDelivered = true;
        completion.onComplete(
                run.requestEpoch,
                result.output.optBoolean("succeeded", false),
                result.output.optInt("code", -1),
                result.output.optString("message", "")
        );
    }

    /**
     * The start observation is sent from the queue. The adapter class is then loaded and
     * constructed reflectively on the IO executor and initialized there.
     */
    private void initialize(Run run, Binding binding, int lifecycleToken) {
        observe(
                run, binding, OBSERVATION_INITIALIZE_START,
                0, false, 0, "", 0L
        );
        boolean accepted = AsyncExecutor.tryExecuteIO(
                () -> {
                    // Elapsed time covers class loading and construction as well as the adapter's
                    // own initialization.
                    long startedAt = SystemClock.elapsedRealtime();
                    try {
                        // Requires a no-argument constructor. A missing class, inaccessible
                        // constructor or wrong type all end in the catch below.
                        Class<?> clazz = Class.forName(binding.managerHolderClassName);
                        Object instance = clazz.getDeclaredConstructor().newInstance();
                        if (!(instance instanceof AdapterInitializer)) {
                            throw new IllegalStateException(
                                    binding.managerHolderClassName
                                            + " does not implement AdapterInitializer"
                            );
                        }
                        AdapterInitializer initializer = (AdapterInitializer) instance;
                        // The instance is recorded on the queue, and only while this run is still
                        // current.
                        post(() -> {
                            if (current == run) {
                                run.instances.put(binding.networkType.getValue(), initializer);
                            }
                        });
                        initializer.initialize(
                                context,
                                binding.adapterConfig,
                                new AdapterInitializer.IInitCallback() {
                                    @Override
                                    public void onResult(boolean success, int code, String message) {
                                        // The adapter may call back on any thread; postResult
                                        // moves the outcome onto the queue.
                                        postResult(
                                                run, binding, lifecycleToken,
                                                success, code, message,
                                                SystemClock.elapsedRealtime() - startedAt
                                        );
                                    }
                                });
                    } catch (Throwable error) {
                        // Any throwable from construction or from the initialize call lands here.
                        // It is sent to telemetry and turned into a failed result with code -1.
                        reportReflectionFailure(binding, error);
                        postResult(
                                run, binding, lifecycleToken, false,
                                -1, error.toString(),
                                SystemClock.elapsedRealtime() - startedAt
                        );
                    }
                }
        );
        if (!accepted) {
            // A saturated executor counts as a failed initialization with zero elapsed time.
            postResult(
                    run, binding, lifecycleToken, false,
                    INIT_EXECUTOR_REJECTED,
                    "adapter init executor is saturated", 0L
            );
        }
    }

    private void postResult(Run run,
                            Binding binding,
                            int lifecycleToken,
                            boolean succeeded,
                            int code,
                            String message,
                            long elapsedMillis) {
        post(
                () -> {
                    // Dropped when the run is no longer current or its session was aborted.
                    if (current != run || run.session == null) return;
                    AdapterRegistryNativeBridge.CommandBatch batch;
                    try {
                        batch = run.session.apply(lifecycleToken, succeeded);
                    } catch (AdapterRegistryNativeBridge.RegistryException error) {
                        failClosed(run, error.status);
                        return;
                    }
                    // Applying one lifecycle token must yield exactly one command, and it must be
                    // for the same network.
                    if (batch.commands.size() != 1
                            || batch.commands.get(0).networkId != binding.networkType.getValue()) {
                        failClosed(run, -9504);
                        return;
                    }
                    AdapterRegistryNativeBridge.Command command = batch.commands.get(0);
                    // A successful init must yield a publish command, a failed one a cleanup for reason 10.
                    boolean validSuccess =
                            command.command == 2 && command.reason == 0;
                    boolean validFailure =
                            command.command == 3
                                    && command.reason
                                    == 10;
                    String safeMessage = message == null ? "" : message;
                    if (!(succeeded ? validSuccess : validFailure)) {
                        failClosed(run, -9504);
                        return;
                    }
                    observe(
                            run,
                            binding,
                            OBSERVATION_INITIALIZE_RESULT,
                            command.reason,
                            succeeded,
                            code,
                            safeMessage,
                            elapsedMillis
                    );
                    // The returned batch goes through consume, which publishes or cleans up and
                    // may end the run.
                    consume(run, batch);
                }
        );
    }

    /**
     * Sends a telemetry event with the network type and media id. A null exception message is sent
     * as the text "null".
     */
    private static void reportReflectionFailure(Binding binding, Throwable error) {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("ad_network_type", binding.networkType.getValue());
        extra.put("ad_network_media_id", binding.adapterConfig.getMediaId());
        extra.put("error_code", 3001);
        extra.put("error_msg", String.valueOf(error.getMessage()));
        MediationTelemetryHost.report(63, extra);
    }

    private void publishReadyNetworkIds(Run run) {
        if (current != run) return;
        // Ids are sorted ascending, so published 7 then 2 gives [2, 7]. The unmodifiable copy does
        // not follow later map changes.
        List<Integer> ids = new ArrayList<>(run.published.keySet());
        Collections.sort(ids);
        readyAdapters = new ReadyAdapters(run.requestEpoch, Collections.unmodifiableList(ids));
    }

    /**
     * Returns false when the runtime queue refuses the task; only replace acts on that result.
     */
    private boolean post(Runnable runnable) {
        return DirichletRuntime.getInstance().runOnRuntimeQueue(runnable);
    }

    private void observe(Run run,
                         Binding binding,
                         int stage,
                         int reason,
                         boolean succeeded,
                         int code,
                         String message,
                         long elapsedMillis) {
        // Stale runs are not observed. Elapsed time is clamped to zero or more, and any error is
        // swallowed so telemetry never disturbs the run.
        if (current != run || binding == null) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("origin_id", run.requestEpoch)
                    .put("stage", stage)
                    .put("network_id", binding.networkType.getValue())
                    .put("reason", reason)
                    .put("succeeded", succeeded)
                    .put("code", code)
                    .put("message", message == null ? "" : message)
                    .put("elapsed_ms", Math.max(0L, elapsedMillis));
            MediationControlBridge.submitAdapterRegistryObservation(payload);
        } catch (Throwable error) {
            // Observation failures are ignored.
        }
    }

    /**
     * Only the first failure of the current run acts. Clearing current first makes later callbacks
     * of this run drop themselves. The session is aborted and a failure with the given status is
     * reported.
     */
    private void failClosed(Run run, int status) {
        if (current != run) return;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run.session != null) {
            run.session.abort();
            run.session = null;
        }
        run.published.clear();
        run.instances.clear();
        completion.onComplete(
                run.requestEpoch, false, status,
                "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528"
        );
    }

    /**
     * Reports nothing to Completion. The ids returned by session close are removed, and both maps
     * are cleared anyway afterwards, even if close throws.
     */
    private void closeCurrent() {
        Run run = current;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run == null) return;
        if (run.session != null) {
            try {
                for (AdapterRegistryNativeBridge.Command command : run.session.close().commands) {
                    run.instances.remove(command.networkId);
                }
            } catch (AdapterRegistryNativeBridge.RegistryException ignored) {
                // Close failures are ignored during shutdown.
            }
        }
        run.published.clear();
        run.instances.clear();
    }

    private void updatePublisherSettingsOnQueue(String publisherConfig,
                                                String runtimeGlobalSettings,
                                                String managerConfig) {
        Run run = current;
        // Only adapters already published get new settings, and unparsable config is dropped.
        if (run == null || run.published.isEmpty()) return;
        JSONObject config;
        try {
            config = new JSONObject(publisherConfig);
        } catch (Exception ignored) {
            return;
        }
        // Entries are copied before adapter code is called.
        List<Map.Entry<Integer, AdapterInitializer>> warmInstances =
                new ArrayList<>(run.published.entrySet());
        for (Map.Entry<Integer, AdapterInitializer> entry : warmInstances) {
            Binding binding = run.bindings.get(entry.getKey());
            if (binding == null || entry.getValue() == null) continue;
            try {
                // The binding's config is refreshed in place before it is handed to the adapter.
                AdapterInitConfigFactory.refreshPublisherSettings(
                        binding.adapterConfig, config
                );
                entry.getValue().updateGlobalSettings(
                        binding.adapterConfig, runtimeGlobalSettings, managerConfig
                );
            } catch (Throwable ignored) {
                // Settings propagation is best-effort; failures are ignored.
            }
        }
    }

    /**
     * State of one run: instances holds every constructed adapter by network id, and published the
     * ones the registry has made ready.
     */
    public static final class Run {
        final long requestEpoch;
        final Map<Integer, Binding> bindings;
        final Map<Integer, AdapterInitializer> instances = new LinkedHashMap<>();
        final Map<Integer, AdapterInitializer> published = new LinkedHashMap<>();
        AdapterRegistryNativeBridge.Session session;
        boolean terminalDelivered;

        public Run(long requestEpoch, Map<Integer, Binding> bindings) {
            this.requestEpoch = requestEpoch;
            this.bindings = bindings;
        }
    }

    /**
     * The fact is what the native registry sees. The class name is what gets instantiated
     * reflectively.
     */
    public static final class Binding {
        final AdNetworkType networkType;
        final AdapterInitConfig adapterConfig;
        final String managerHolderClassName;
        final AdapterRegistryNativeBridge.Fact fact;
        final boolean showAdnVersionMismatchToast;

        public Binding(AdNetworkType networkType,
                AdapterInitConfig adapterConfig,
                String managerHolderClassName,
                AdapterRegistryNativeBridge.Fact fact,
                boolean showAdnVersionMismatchToast) {
            this.networkType = networkType;
            this.adapterConfig = adapterConfig;
            this.managerHolderClassName = managerHolderClassName;
            this.fact = fact;
            this.showAdnVersionMismatchToast = showAdnVersionMismatchToast;
        }
    }

    /**
     * EMPTY has epoch 0, so isEmpty is true for any snapshot whose epoch is zero or less. Even a
     * run started with epoch 0 reads as empty although ids are published.
     */
    public static final class ReadyAdapters {
        static final ReadyAdapters EMPTY =
                new ReadyAdapters(0L, Collections.<Integer>emptyList());

        final long registryEpoch;
        public final List<Integer> networkIds;

        private ReadyAdapters(long registryEpoch, List<Integer> networkIds) {
            this.registryEpoch = registryEpoch;
            this.networkIds = networkIds;
        }

        public boolean isEmpty() {
            return registryEpoch <= 0L || networkIds.isEmpty();
        }
    }
}
