// Stand-in for the native core's mediation runtime (the Rust library is not part of this program).
// It resolves reward callbacks into commands per track id, claims provider billing once per track
// id, normalizes provider creatives and resolves the adapter registry's outcome.
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.group.adapter.AdapterSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MediationRuntimeCoreBridge {

    public static final int STATUS_INVALID_FACT = -9601;
    public static final int STATUS_UNKNOWN_EVENT = -9602;
    public static final int STATUS_NO_ADAPTER_READY = -9503;

    public static final class Result {
        public final int status;
        public final JSONObject output;

        Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        public boolean isSuccess() {
            return status == 0;
        }
    }

    public interface RewardCallbackCommandReceiver {
        void onCommand(JSONObject command);

        default void onError(int code) {
        }
    }

    private static final class RewardTrack {
        boolean shown;
        boolean clicked;
        boolean rewarded;
        boolean closed;
    }

    private static final Map<String, RewardTrack> REWARD_TRACKS = new HashMap<>();
    private static final Set<String> BILLING_CLAIMS = new HashSet<>();
    private static final Map<String, JSONObject> REWARD_CREATIVES = new ConcurrentHashMap<>();

    private MediationRuntimeCoreBridge() {
    }

    /**
     * show: onAdShow the first time. click: onAdClick the first time, a click marker after.
     * reward: onRewardVerify once a reward succeeded, asking for verification on success.
     * provider_close: evaluateProviderClose. close: onAdClose once, so the app always hears the ad
     * end, then disposeRewardSession.
     */
    public static void resolveRewardCallback(JSONObject fact, RewardCallbackCommandReceiver receiver) {
        String trackId = fact == null ? "" : fact.optString("track_id", "");
        if (trackId.isEmpty()) {
            receiver.onError(STATUS_INVALID_FACT);
            return;
        }
        JSONObject command;
        try {
            command = resolve(trackId, fact);
        } catch (JSONException e) {
            receiver.onError(STATUS_INVALID_FACT);
            return;
        }
        if (command == null) {
            receiver.onError(STATUS_UNKNOWN_EVENT);
        } else if (command.length() > 0) {
            receiver.onCommand(command);
        }
    }

    private static JSONObject resolve(String trackId, JSONObject fact) throws JSONException {
        RewardTrack track;
        synchronized (REWARD_TRACKS) {
            track = REWARD_TRACKS.computeIfAbsent(trackId, key -> new RewardTrack());
        }
        synchronized (track) {
            switch (fact.optString("event", "")) {
                case "show":
                    if (track.shown) return new JSONObject();
                    track.shown = true;
                    return command("onAdShow", new JSONObject());
                case "click":
                    String name = track.clicked ? "recordIoniaClickMarker" : "onAdClick";
                    track.clicked = true;
                    return command(name, new JSONObject());
                case "reward":
                    boolean success = fact.optBoolean("success", false);
                    if (track.rewarded) return new JSONObject();
                    track.rewarded = success;
                    JSONObject payload = new JSONObject()
                            .put("success", success)
                            .put("amount", fact.optInt("amount", 0))
                            .put("name", fact.optString("name", ""))
                            .put("code", fact.optInt("code", 0))
                            .put("message", fact.optString("message", ""))
                            .put("reward_source", fact.optString("reward_source", ""));
                    return command("onRewardVerify", payload).put("submit_reward_verification", success);
                case "provider_close":
                    return command("evaluateProviderClose", new JSONObject());
                case "close":
                    if (track.closed) return command("disposeRewardSession", new JSONObject());
                    track.closed = true;
                    synchronized (REWARD_TRACKS) {
                        REWARD_TRACKS.remove(trackId);
                    }
                    REWARD_CREATIVES.remove(trackId);
                    return command("onAdClose", new JSONObject());
                default:
                    return null;
            }
        }
    }

    private static JSONObject command(String name, JSONObject payload) throws JSONException {
        return new JSONObject().put("name", name).put("payload", payload);
    }

    /** The first claim for a track id wins; later ones, and empty ids, are refused. */
    public static boolean claimProviderBilling(String trackId, boolean skipWinNotice, boolean firstWin) {
        if (trackId == null || trackId.isEmpty()) return false;
        synchronized (BILLING_CLAIMS) {
            return BILLING_CLAIMS.add(trackId);
        }
    }

    /**
     * The provider's creative in the core's form (UTF-8 JSON). An unreadable session gives no bytes,
     * which the core refuses. A positive countdown overrides the creative's duration. A reward's
     * creative is kept under its creative id until its track closes.
     */
    public static byte[] normalizeProviderCreative(String format, String creativeId, AdapterSession session,
                                                   long countdownMs) {
        JSONObject creative = session == null ? null : session.getCreative();
        if (creative == null) return new byte[0];
        try {
            JSONObject normalized = new JSONObject(creative.toString())
                    .put("format", format)
                    .put("creative_id", creativeId == null ? "" : creativeId);
            if (countdownMs > 0) normalized.put("duration_ms", countdownMs);
            if ("reward".equals(format)) REWARD_CREATIVES.put(normalized.getString("creative_id"), normalized);
            return normalized.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /** The reward creative normalized under this id, or null. */
    public static JSONObject rewardCreative(String creativeId) {
        return creativeId == null ? null : REWARD_CREATIVES.get(creativeId);
    }

    /** Initialization succeeded when at least one network is ready. */
    public static Result resolveAdapterRegistryTerminal(int readyCount, int failedCount, int unavailableCount) {
        if (readyCount < 0 || failedCount < 0 || unavailableCount < 0) {
            return new Result(STATUS_INVALID_FACT, new JSONObject());
        }
        try {
            boolean succeeded = readyCount > 0;
            return new Result(0, new JSONObject()
                    .put("succeeded", succeeded)
                    .put("code", succeeded ? 0 : STATUS_NO_ADAPTER_READY)
                    .put("message", succeeded
                            ? readyCount + " ad network(s) ready"
                            : "no ad network initialized (" + failedCount + " failed, " + unavailableCount
                            + " unavailable)"));
        } catch (JSONException e) {
            return new Result(STATUS_INVALID_FACT, new JSONObject());
        }
    }
}
