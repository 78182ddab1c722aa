package com.tapsdk.tapad.internal.observability;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hands SDK telemetry events to the core's telemetry pipeline.
 */
public final class MediationTelemetryHost {

    private MediationTelemetryHost() {
    }

    public static void report(int eventId, Map<String, Object> data) {
        try {
            JSONObject payload = new JSONObject().put("event_id", eventId)
                    .put("data", new JSONObject(data == null ? java.util.Collections.emptyMap() : data));
            CoreMediationTelemetryBridge.report(payload);
        } catch (Exception ignored) {
            // Telemetry never fails the caller.
        }
    }
}
