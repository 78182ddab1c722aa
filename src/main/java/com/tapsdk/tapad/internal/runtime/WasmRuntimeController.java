package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

/**
 * Makes sure the core runtime is up before a presenter uses it.
 */
public final class WasmRuntimeController {

    private static final WasmRuntimeController INSTANCE = new WasmRuntimeController();

    private WasmRuntimeController() {
    }

    public static WasmRuntimeController getInstance() {
        return INSTANCE;
    }

    /** For inline ads (splash); true once the runtime is ready. */
    public boolean ensureAdCoreInitialized(Context context) {
        return ensureInitialized(context);
    }

    /** For fullscreen ads (reward, interstitial); true once the runtime is ready. */
    public boolean ensureRewardCoreInitialized(Context context) {
        return ensureInitialized(context);
    }

    private boolean ensureInitialized(Context context) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.init(context);
        return runtime.isReady();
    }
}
