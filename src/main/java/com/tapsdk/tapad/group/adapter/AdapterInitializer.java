package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/**
 * A network's entry point: the registry loads it by class name and initializes the network's SDK
 * through it.
 */
public interface AdapterInitializer {

    interface IInitCallback {
        void onResult(boolean success, int code, String message);
    }

    void initialize(Context context, AdapterInitConfig config, IInitCallback callback);

    /** Hands settings that changed after initialization to the network. */
    void updateGlobalSettings(AdapterInitConfig config, String runtimeGlobalSettings, String managerConfig);
}
