// Stand-in for the native core's mediation control sink (the Rust library is not part of this
// program): it logs each fact it is given under the tag "MediationControlBridge".
package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public final class MediationControlBridge {

    private static final String TAG = "MediationControlBridge";

    private MediationControlBridge() {
    }

    public static void submitCandidateFact(int factId, Map<String, Object> properties) {
        Log.i(TAG, "candidate_fact " + factId + " " + new JSONObject(properties));
    }

    public static void submitRewardVerification(String trackId) {
        Log.i(TAG, "reward_verification " + trackId);
    }

    public static void submitAdapterRegistryObservation(JSONObject payload) {
        Log.i(TAG, "registry_observation " + payload);
    }
}
