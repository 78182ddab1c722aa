/*
 * Initializes the SDK. Each init call brings up the core runtime, the core module and the
 * lifecycle host, then gives the coordinator a new list of bindings, one per AdNetworkType, tagged
 * with a new epoch. The coordinator is created once and reports through onComplete. An outcome
 * whose epoch no longer matches belongs to an init that a later call superseded, so only the
 * latest caller's listener hears a result. readyNetworks reads the coordinator's current ready set
 * for DirichletAdNative's waterfall.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.config.AdapterRegistryCoordinator;
import com.tapsdk.tapad.group.config.AdapterRegistryNativeBridge;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's start: brings up the core runtime and initializes every ad network through the
 * adapter registry. The listener hears the outcome of the latest init on the main thread.
 */
public final class DirichletSdk {

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    /**
     * Created by the first init and kept afterwards; readyNetworks treats its absence as "not
     * initialized".
     */
    private static AdapterRegistryCoordinator coordinator;
    /**
     * Incremented on each init, and read and written only under the class lock.
     */
    private static long epoch;
    /**
     * Listener of the latest init, cleared once it is told, so each listener hears at most one
     * outcome.
     */
    private static InitListener pendingListener;

    private DirichletSdk() {
    }

    public static synchronized void init(Context context, DirichletAdConfig config, InitListener listener) {
        // The application context outlives any activity, which matters because the coordinator and
        // lifecycle host keep it for the process.
        Context app = context.getApplicationContext();
        WasmRuntimeController.getInstance().ensureAdCoreInitialized(app);
        // The core module comes up with the runtime, so that an auto pool opened before the first
        // show already belongs to the module the presenters use.
        WasmCoreModuleLoader.load(DirichletRuntime.getInstance(), new WasmCoreModuleLoader.Callback() {
            @Override public void onLoaded(WasmModule module) { }

            @Override public void onError(Exception error) { }
        });
        AndroidLifecycleHost.getInstance().init(app);
        // Later init calls reuse this coordinator and only replace its bindings.
        if (coordinator == null) {
            coordinator = new AdapterRegistryCoordinator(app, DirichletSdk::onComplete);
        }
        // For example, if init runs twice before the first completes, the epochs are 1 and 2. The
        // outcome for epoch 1 is dropped at the epoch check, and the first listener was already
        // replaced, so only the second listener hears the result for epoch 2.
        long requestEpoch = ++epoch;
        pendingListener = listener;
        List<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>();
        for (AdNetworkType type : AdNetworkType.values()) {
            // Each binding carries the network's adapter config, its initializer class name and a
            // Fact with the network id and its pinned and installed partner versions.
            bindings.add(new AdapterRegistryCoordinator.Binding(type, AdapterInitConfigFactory.create(config, type),
                    type.initializerClassName,
                    new AdapterRegistryNativeBridge.Fact(type.getValue(), type.pinnedPartnerVersion,
                            type.actualPartnerVersion()),
                    config.debug));
        }
        coordinator.replace(requestEpoch, bindings);
    }

    /**
     * The listener is taken and cleared under the class lock, then called outside the lock on the
     * main thread.
     */
    private static void onComplete(long requestEpoch, boolean succeeded, int code, String message) {
        InitListener listener;
        synchronized (DirichletSdk.class) {
            if (requestEpoch != epoch) return;
            listener = pendingListener;
            pendingListener = null;
        }
        // Null when this epoch's outcome was already delivered or when init was given a null
        // listener.
        if (listener == null) return;
        AsyncExecutor.runOnMain(() -> {
            if (succeeded) listener.onInitSuccess();
            else listener.onInitFail(code, message);
        });
    }

    /** The networks ready for loads, in id order; null before any init. */
    static synchronized List<AdNetworkType> readyNetworks() {
        if (coordinator == null) return null;
        AdapterRegistryCoordinator.ReadyAdapters ready = coordinator.readyAdapters();
        // No ready adapter gives an empty list, which load reports as NO_NETWORK_READY.
        if (ready.isEmpty()) return Collections.emptyList();
        List<AdNetworkType> networks = new ArrayList<>();
        for (int id : ready.networkIds) {
            // Ids with no matching AdNetworkType are skipped, so the result keeps the
            // coordinator's order without them.
            AdNetworkType type = AdNetworkType.fromValue(id);
            if (type != null) networks.add(type);
        }
        return networks;
    }
}
