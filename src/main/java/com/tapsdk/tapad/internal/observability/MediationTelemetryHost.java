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
            JSONObject fields = new JSONObject();
            if (data != null) {
                for (Map.Entry<String, Object> field : data.entrySet()) {
                    Object value = field.getValue();
                    // An enum (an ad type) goes by its name, where JSONObject would drop it.
                    fields.put(field.getKey(), value instanceof Enum ? ((Enum<?>) value).name() : JSONObject.wrap(value));
                }
            }
            JSONObject payload = new JSONObject().put("event_id", eventId).put("data", fields);
            CoreMediationTelemetryBridge.report(payload);
        } catch (Exception ignored) {
            // Telemetry never fails the caller.
        }
    }
}
