// Stand-in for the native core's telemetry sink (the Rust library is not part of this program):
// it logs each report under the tag "CoreMediationTelemetry".
package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import org.json.JSONObject;

public final class CoreMediationTelemetryBridge {

    private CoreMediationTelemetryBridge() {
    }

    public static void report(JSONObject payload) {
        Log.i("CoreMediationTelemetry", String.valueOf(payload));
    }
}
