/*
 * Asks the runtime to load the module named "core" from "core/module.wasm" in namespace "core",
 * and passes the resulting module or error straight to the caller's Callback.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Loads the signed core module ("core/module.wasm") through the runtime.
 */
public final class WasmCoreModuleLoader {

    public interface Callback {
        void onLoaded(WasmModule module);

        void onError(Exception error);
    }

    private WasmCoreModuleLoader() {
    }

    public static void load(DirichletRuntime runtime, Callback callback) {
        // DirichletRuntime calls back on its runtime queue. If the runtime is not ready, it
        // reports the error at once on the calling thread.
        runtime.loadModuleFromBundle("core", "core/module.wasm", "core", new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                callback.onLoaded(module);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }
}
