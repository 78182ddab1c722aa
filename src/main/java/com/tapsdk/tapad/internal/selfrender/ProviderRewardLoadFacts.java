package com.tapsdk.tapad.internal.selfrender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the core is told about the load of the ad it is asked to present.
 */
public class ProviderRewardLoadFacts {

    private final String requestId;
    private final String trackId;

    public ProviderRewardLoadFacts(String requestId, String trackId) {
        this.requestId = requestId == null ? "" : requestId;
        this.trackId = trackId == null ? "" : trackId;
    }

    public String requestId() {
        return requestId;
    }

    public String trackId() {
        return trackId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("request_id", requestId).put("track_id", trackId);
    }
}
