// Stand-in for an ad network's SDK and its adapter (no network SDK is part of this program): the
// network initializes when it is given a media id and key.
package com.tapsdk.tapad.adapter.standin;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

public final class StandInAdapterInitializer implements AdapterInitializer {

    public static final String PARTNER_VERSION = "1.0.0";
    static final int ERROR_CONFIG = 40001;

    static volatile boolean initialized;

    @Override
    public void initialize(Context context, AdapterInitConfig config, IInitCallback callback) {
        if (config == null || config.getMediaId() <= 0 || config.getMediaKey() == null || config.getMediaKey().isEmpty()) {
            initialized = false;
            callback.onResult(false, ERROR_CONFIG, "stand-in network needs a media id and key");
            return;
        }
        initialized = true;
        callback.onResult(true, 0, "stand-in network ready");
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String runtimeGlobalSettings, String managerConfig) {
    }
}
