// Stand-in for the core's auto-pool logic (the WASM core is not part of this program). Per pool it
// answers the shell's commands (1 open, 4 preload, 5 take, 6 load result, 8 lease event, 9 tick,
// 12 retire) from the facts it is given: a take is served from a valid cached ad or waits on a
// load, and loads go on while takes wait; a failed load ends the waiting requests with a
// terminal; a banner delivery carries its refresh delay; leases are acknowledged; closed ads are
// released as consumed, invalid or expired ones as such; foreground ticks refill a pool that has
// been used. A pool belongs to the core module that opened it.
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediationPoolCoreBridge {

    public static final int STATUS_INVALID_INPUT = -9810;
    public static final int STATUS_UNKNOWN_POOL = -9812;
    public static final int STATUS_UNKNOWN_COMMAND = -9818;
    static final long TTL_MS = 30 * 60 * 1000L;
    static final int PUBLIC_NO_FILL = 200003;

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

    private static final class Cached {
        final long loadedAtMs;
        boolean valid = true;
        long leaseId;

        Cached(long loadedAtMs) {
            this.loadedAtMs = loadedAtMs;
        }
    }

    private static final class Pool {
        final long id;
        final String format;
        final long spaceId;
        final WasmModule module;
        JSONObject loadRequest;
        final Map<Long, Cached> objects = new LinkedHashMap<>();
        final ArrayDeque<Long> waiting = new ArrayDeque<>();
        long pendingLoad;
        boolean used;

        Pool(long id, String format, long spaceId, WasmModule module) {
            this.id = id;
            this.format = format;
            this.spaceId = spaceId;
            this.module = module;
        }
    }

    private static final Map<String, Pool> POOLS_BY_KEY = new HashMap<>();
    private static final Map<Long, Pool> POOLS = new HashMap<>();
    private static long nextPool = 1;
    private static long nextToken = 1;

    private MediationPoolCoreBridge() {
    }

    public static synchronized Result transform(WasmModule module, int command, JSONObject input) {
        try {
            if (command == 1) return open(module, input);
            Pool pool = POOLS.get(input.optLong("pool_id"));
            if (pool == null) return new Result(STATUS_UNKNOWN_POOL, new JSONObject());
            long now = input.optLong("now_ms");
            JSONArray commands = new JSONArray();
            switch (command) {
                case 4:
                    pool.used = true;
                    pool.loadRequest = input.optJSONObject("load_request");
                    if (available(pool) == null) load(pool, commands, now);
                    break;
                case 5:
                    pool.used = true;
                    pool.loadRequest = input.optJSONObject("load_request");
                    refresh(pool, input.optJSONArray("objects"), commands, now);
                    long token = nextToken++;
                    commands.put(new JSONObject().put("kind", "request_opened").put("request_token", token));
                    Long handle = available(pool);
                    if (handle != null) {
                        deliver(pool, token, handle, commands);
                    } else {
                        pool.waiting.add(token);
                        load(pool, commands, now);
                    }
                    break;
                case 6:
                    if (input.optLong("load_token") != pool.pendingLoad) break;
                    pool.pendingLoad = 0;
                    JSONObject loaded = input.optJSONArray("objects") == null ? null
                            : input.optJSONArray("objects").optJSONObject(0);
                    if ("success".equals(input.optString("status")) && loaded != null) {
                        pool.objects.put(loaded.optLong("handle"), new Cached(now));
                        commands.put(new JSONObject().put("kind", "wake").put("at_ms", now + TTL_MS));
                        if (!pool.waiting.isEmpty()) deliver(pool, pool.waiting.poll(), loaded.optLong("handle"), commands);
                        if (!pool.waiting.isEmpty()) load(pool, commands, now);
                    } else {
                        while (!pool.waiting.isEmpty()) {
                            commands.put(new JSONObject().put("kind", "terminal")
                                    .put("request_token", pool.waiting.poll())
                                    .put("outcome", "failed")
                                    .put("reason", input.optString("error_message"))
                                    .put("public_error_code", PUBLIC_NO_FILL)
                                    .put("public_error_message", "no fill (" + input.optInt("error_code") + ")")
                                    .put("refresh_delay_ms", refreshDelay(pool)));
                        }
                    }
                    break;
                case 8:
                    leaseEvent(pool, input, commands);
                    break;
                case 9:
                    refresh(pool, input.optJSONArray("objects"), commands, now);
                    if (input.optBoolean("foreground") && pool.used && available(pool) == null) load(pool, commands, now);
                    break;
                case 12:
                    for (Long cached : pool.objects.keySet()) {
                        commands.put(new JSONObject().put("kind", "release").put("handle", cached).put("reason", "retired"));
                    }
                    POOLS.remove(pool.id);
                    POOLS_BY_KEY.values().remove(pool);
                    break;
                default:
                    return new Result(STATUS_UNKNOWN_COMMAND, new JSONObject());
            }
            return result(pool, commands);
        } catch (JSONException | RuntimeException e) {
            return new Result(STATUS_INVALID_INPUT, new JSONObject());
        }
    }

    /**
     * One pool per scope, space and format; opening again returns the same pool, or a new one when
     * the module differs, so that retiring the old module's session leaves the new one's pool.
     */
    private static Result open(WasmModule module, JSONObject input) throws JSONException {
        long spaceId = Long.parseLong(input.optString("space_id", "0"));
        String format = input.optString("format", "");
        if (spaceId <= 0 || format.isEmpty()) return new Result(STATUS_INVALID_INPUT, new JSONObject());
        String key = input.optString("scope_id") + "/" + spaceId + "/" + format;
        Pool pool = POOLS_BY_KEY.get(key);
        if (pool == null || pool.module != module) {
            pool = new Pool(nextPool++, format, spaceId, module);
            POOLS_BY_KEY.put(key, pool);
            POOLS.put(pool.id, pool);
        }
        pool.loadRequest = input.optJSONObject("load_request");
        return result(pool, new JSONArray());
    }

    private static Long available(Pool pool) {
        for (Map.Entry<Long, Cached> entry : pool.objects.entrySet()) {
            if (entry.getValue().valid && entry.getValue().leaseId == 0) return entry.getKey();
        }
        return null;
    }

    private static void load(Pool pool, JSONArray commands, long now) throws JSONException {
        if (pool.pendingLoad != 0) return;
        pool.pendingLoad = nextToken++;
        JSONObject request = new JSONObject(pool.loadRequest == null ? "{}" : pool.loadRequest.toString())
                .put("space_id", pool.spaceId);
        commands.put(new JSONObject().put("kind", "load").put("load_token", pool.pendingLoad)
                .put("load_request", request).put("deadline_ms", now + 30000));
    }

    private static void deliver(Pool pool, long token, long handle, JSONArray commands) throws JSONException {
        Cached cached = pool.objects.get(handle);
        cached.leaseId = nextToken++;
        commands.put(new JSONObject().put("kind", "deliver").put("request_token", token).put("handle", handle)
                .put("lease_id", cached.leaseId).put("refresh_delay_ms", refreshDelay(pool)));
    }

    /** Banners refresh after their slide interval (30 seconds when unset); other formats don't. */
    private static long refreshDelay(Pool pool) {
        if (!"banner".equals(pool.format)) return 0;
        int seconds = pool.loadRequest == null ? 0 : pool.loadRequest.optInt("slide_interval_seconds", 30);
        return (seconds > 0 ? seconds : 30) * 1000L;
    }

    /**
     * A lease event is acknowledged only for the ad's current lease; an ending lease frees the ad,
     * as consumed when it closed or was still valid.
     */
    private static void leaseEvent(Pool pool, JSONObject input, JSONArray commands) throws JSONException {
        long handle = input.optLong("handle");
        long leaseId = input.optLong("lease_id");
        String event = input.optString("event");
        Cached cached = pool.objects.get(handle);
        if (cached == null || cached.leaseId != leaseId || leaseId == 0) return;
        commands.put(new JSONObject().put("kind", "lease_ack").put("handle", handle).put("lease_id", leaseId)
                .put("event", event));
        if ("shown".equals(event)) return;
        pool.objects.remove(handle);
        commands.put(new JSONObject().put("kind", "release").put("handle", handle)
                .put("reason", "close".equals(event) || input.optBoolean("provider_valid") ? "consumed" : "provider_invalid"));
    }

    /** Takes the shell's validity facts and releases cached ads that went invalid or expired. */
    private static void refresh(Pool pool, JSONArray facts, JSONArray commands, long now) throws JSONException {
        for (int i = 0; facts != null && i < facts.length(); i++) {
            JSONObject fact = facts.optJSONObject(i);
            Cached cached = fact == null ? null : pool.objects.get(fact.optLong("handle"));
            if (cached != null) cached.valid = fact.optBoolean("valid");
        }
        for (Iterator<Map.Entry<Long, Cached>> it = pool.objects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Cached> entry = it.next();
            Cached cached = entry.getValue();
            if (cached.leaseId != 0) continue;
            String reason = !cached.valid ? "provider_invalid" : now - cached.loadedAtMs >= TTL_MS ? "ttl_expired" : null;
            if (reason != null) {
                it.remove();
                commands.put(new JSONObject().put("kind", "release").put("handle", entry.getKey()).put("reason", reason));
            }
        }
    }

    private static Result result(Pool pool, JSONArray commands) throws JSONException {
        int leased = 0;
        for (Cached cached : pool.objects.values()) {
            if (cached.leaseId != 0) leased++;
        }
        JSONObject state = new JSONObject()
                .put("cached_count", pool.objects.size())
                .put("available_count", pool.objects.size() - leased)
                .put("pending_consumer_count", pool.waiting.size())
                .put("warming_count", pool.pendingLoad == 0 ? 0 : 1);
        return new Result(0, new JSONObject().put("pool_id", pool.id).put("state", state).put("commands", commands));
    }
}
