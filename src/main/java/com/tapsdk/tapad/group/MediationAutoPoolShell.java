/*
 * Keeps one ad pool per space id and format, with every pool decision made by a WASM core module.
 * The shell writes host facts as JSON: time, readiness, foreground state, cached objects and load
 * results. It passes them with a numeric command to MediationPoolCoreBridge.transform and carries
 * out the commands that come back: load, deliver, terminal, release and wake. Public show and
 * preload calls move onto the runtime queue, open or reuse a Session there and tie a Delivery to a
 * request token. A delivered ad is handed to that Delivery on the main thread under a Lease, and
 * lease events go back to the core. Foreground changes tick every live session through
 * LifecycleRelay.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationPoolCoreBridge;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mechanical host for mediation auto-pool WASM facts and commands.
 * <p>
 * It serializes host facts, executes typed WASM commands and translates pool delivery to each
 * public listener contract.
 */
final class MediationAutoPoolShell {
    /**
     * Format strings are sent as the format fact when a pool opens and are matched in executeLoad
     * to choose the loader call. Each one is also half of a session's Locator key.
     */
    private static final String FORMAT_REWARD = "reward";
    private static final String FORMAT_BANNER = "banner";
    private static final String FORMAT_INTERSTITIAL = "interstitial";
    private static final String FORMAT_SPLASH = "splash";

    /**
     * Differs for each instance ("android-1", "android-2", and so on), taken from the static
     * NEXT_SCOPE counter, and is sent as scope_id in every open call.
     */
    private final String scopeId;
    /**
     * Held weakly so the shell does not keep a Context alive; hostReady reports false once it has
     * been collected.
     */
    private final WeakReference<Context> context;
    private final DirichletAdNative loader;
    /**
     * Listener callbacks, view changes and provider destroys are all posted here, so they run on
     * the main looper whatever thread produced them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each Locator to its current Session. Only session() and retireSession change it, and
     * their callers reach them through runOnPoolQueue.
     */
    private final Map<Locator, Session> sessions = new HashMap<>();

    /**
     * Registering with LifecycleRelay means app foreground and background changes later tick every
     * session of this shell.
     */
    public MediationAutoPoolShell(Context context, DirichletAdNative loader) {
        this.scopeId = "android-" + NEXT_SCOPE.incrementAndGet();
        this.context = new WeakReference<>(context);
        this.loader = loader;
        LifecycleRelay.register(this);
    }

    /**
     * Builds the fields common to every core call. invokeResult writes pool_id and now_ms again
     * just before transforming, so the core sees the time of the actual call.
     */
    private JSONObject baseInput(Session session) {
        JSONObject input = new JSONObject();
        put(input, "pool_id", session.poolId);
        put(input, "now_ms", nowMs());
        put(input, "provider_ready", hostReady());
        return input;
    }

    /**
     * Frees a pooled ad by its concrete type; other types are ignored. Callers post it to the main
     * handler, so destroys happen on the main thread.
     */
    private static void destroy(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                ((DirichletRewardVideoAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletBannerAd) {
                ((DirichletBannerAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                ((DirichletInterstitialAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletSplashAd) {
                ((DirichletSplashAd) providerObject).destroy();
            }
        } catch (Throwable ignored) {
            // Destroying is a best-effort host resource operation.
        }
    }

    /**
     * Sends a lease event to the core on the runtime queue. afterServed is posted to the main
     * thread only when the core returns a matching lease_ack. This is how onAdShow and onAdClose
     * reach listeners only for leases the core still knows. If the queue refuses the task, the
     * event and its callback are both dropped.
     */
    final void enqueueLeaseEvent(Session session, long handle, long leaseId, String event,
                                 boolean providerValid, Runnable afterServed) {
        runOnPoolQueue(() -> {
            if (leaseEvent(session, handle, leaseId, event, providerValid) && afterServed != null) {
                mainHandler.post(afterServed);
            }
        });
    }

    /**
     * Moves a loader error onto the runtime queue. providerError is passed as given: true from the
     * loader callbacks, false from the shell's own failure path.
     */
    private void enqueueLoadFailure(Session session, long ticket, int errorCode, String message,
                                    boolean providerError) {
        runOnPoolQueue(() -> submitLoadFailure(session, ticket, errorCode, message, providerError));
    }

    /**
     * If the runtime queue refuses the task, the loaded ad never reaches the pool. It is therefore
     * destroyed on the main thread rather than left unreferenced.
     */
    private void enqueueLoadSuccess(Session session, long ticket, Object providerObject) {
        if (!runOnPoolQueue(() -> submitLoadSuccess(session, ticket, providerObject))) {
            mainHandler.post(() -> destroy(providerObject));
        }
    }

    /**
     * Runs in two passes. The first pass binds newDelivery to the first request_opened command
     * with a positive request_token, so a deliver or terminal in the same batch can find it.
     * newDelivery is cleared once bound, so only one ticket receives it.
     */
    private void executeCommands(Session session, JSONArray commands, Delivery newDelivery) {
        if (commands == null) {
            return;
        }
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null || !"request_opened".equals(command.optString("kind"))) {
                continue;
            }
            // Example: with commands [request_opened token 7, deliver token 7], this pass stores
            // the delivery under 7 and the second pass's executeDelivery removes it again.
            long ticket = command.optLong("request_token", 0L);
            if (ticket > 0L && newDelivery != null) {
                session.pendingDeliveries.put(ticket, newDelivery);
                newDelivery = null;
            }
        }
        // The second pass dispatches commands in array order. Kinds not listed here, such as
        // request_opened and lease_ack, are skipped.
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null) {
                continue;
            }
            String kind = command.optString("kind", "");
            if ("load".equals(kind)) {
                executeLoad(session, command);
            } else if ("deliver".equals(kind)) {
                executeDelivery(session, command);
            } else if ("terminal".equals(kind)) {
                executeTerminal(session, command);
            } else if ("release".equals(kind)) {
                executeRelease(session, command);
            } else if ("wake".equals(kind)) {
                // A wake with no at_ms falls back to the current time, which becomes a delay of
                // zero in executeWake.
                executeWake(session, command.optLong("at_ms", nowMs()));
            }
        }
    }

    /**
     * Hands a cached object to the Delivery waiting on request_token under a new lease, using the
     * handle and lease_id the core chose.
     */
    private void executeDelivery(Session session, JSONObject command) {
        long ticket = command.optLong("request_token", 0L);
        long handle = command.optLong("handle", 0L);
        long leaseId = command.optLong("lease_id", 0L);
        // Negative delays are clamped to 0; BannerController.scheduleNext treats 0 as "do not
        // refresh".
        long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        // The Delivery is taken out even if the record turns out to be missing, so a ticket can
        // never be delivered twice.
        Delivery delivery = session.pendingDeliveries.remove(ticket);
        ObjectRecord record = session.objects.get(handle);
        // If either the waiting Delivery or the object record is gone, the core is told "evict"
        // with provider_valid false. A Delivery that does exist then gets error 200004.
        if (delivery == null || record == null) {
            leaseEvent(session, handle, leaseId, "evict", false);
            if (delivery != null) {
                postDeliveryError(delivery, 200004, "广告已失效");
            }
            return;
        }
        // The new lease replaces any earlier lease on the same handle. The posted task compares
        // identity, so a show superseded before it runs does nothing.
        Lease lease = new Lease(session, handle, leaseId, refreshDelayMs);
        session.leases.put(handle, lease);
        // Telemetry is reported on the runtime queue at delivery time, before the main-thread show
        // actually runs.
        trackAutoShow(session, record);
        mainHandler.post(() -> {
            if (session.leases.get(handle) != lease) {
                return;
            }
            // Delivery.show throws when its target is gone or the provider type does not match.
            // The failure is sent as show_failed with the object's current validity, and the
            // caller gets 200004.
            try {
                delivery.show(record.providerObject, lease);
            } catch (Throwable error) {
                enqueueLeaseEvent(session, handle, leaseId, "show_failed",
                        isValid(record.providerObject), null);
                delivery.error(200004, "广告已失效");
            }
        });
    }

    /**
     * Turns a core load command into a loader call for the session's format. Success and error
     * callbacks both go back through the runtime queue, carrying load_token as the ticket so the
     * core can match the result to its request.
     */
    private void executeLoad(Session session, JSONObject command) {
        long ticket = command.optLong("load_token", 0L);
        DirichletAdRequest request = loadRequest(session, command.optJSONObject("load_request"));
        // A non-positive token, or a request loadRequest rejects (missing, non-positive or
        // mismatched space_id), is reported back at once as a failure with code -1 and
        // providerError false.
        if (ticket <= 0L || request == null) {
            submitLoadFailure(session, ticket, -1, "missing mechanical request");
            return;
        }
        if (FORMAT_REWARD.equals(session.locator.format)) {
            loader.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd rewardVideoAd) {
                    enqueueLoadSuccess(session, ticket, rewardVideoAd);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, ticket, errorCode, errorMessage, true);
                }
            });
        } else if (FORMAT_BANNER.equals(session.locator.format)) {
            loader.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
                @Override
                public void onBannerAdLoad(DirichletBannerAd bannerAd) {
                    enqueueLoadSuccess(session, ticket, bannerAd);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, ticket, errorCode, errorMessage, true);
                }
            });
        } else if (FORMAT_INTERSTITIAL.equals(session.locator.format)) {
            loader.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoad(DirichletInterstitialAd interstitialAd) {
                    enqueueLoadSuccess(session, ticket, interstitialAd);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, ticket, errorCode, errorMessage, true);
                }
            });
        } else if (FORMAT_SPLASH.equals(session.locator.format)) {
            loader.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
                @Override
                public void onSplashAdLoad(DirichletSplashAd splashAd) {
                    enqueueLoadSuccess(session, ticket, splashAd);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, ticket, errorCode, errorMessage, true);
                }
            });
        } else {
            // A Locator format other than the four constants cannot be loaded, so the load is
            // failed at once.
            submitLoadFailure(session, ticket, -1, "unsupported ad format");
        }
    }

    /**
     * Drops the record and lease for a handle. Only when a record was present is the ad destroyed
     * on the main thread. If the reason is provider_invalid or ttl_expired, the drop is also
     * reported to telemetry; a missing reason counts as a plain release.
     */
    private void executeRelease(Session session, JSONObject command) {
        long handle = command.optLong("handle", 0L);
        String reason = command.optString("reason", "release");
        ObjectRecord removed = session.objects.remove(handle);
        // Removing the lease makes isLeaseActive false, so clicks and reward callbacks for this
        // handle are no longer forwarded.
        session.leases.remove(handle);
        if (removed == null) {
            return;
        }
        if ("provider_invalid".equals(reason) || "ttl_expired".equals(reason)) {
            trackInvalid(session, removed);
        }
        mainHandler.post(() -> destroy(removed.providerObject));
    }

    /**
     * Ends a waiting request. The Delivery is removed in every case, but a "canceled" outcome
     * produces no callback.
     */
    private void executeTerminal(Session session, JSONObject command) {
        long ticket = command.optLong("request_token", 0L);
        Delivery delivery = session.pendingDeliveries.remove(ticket);
        if (delivery == null || "canceled".equals(command.optString("outcome"))) {
            return;
        }
        // The core may supply public_error_code (default 200003) and public_error_message. The
        // default message applies only when the key is absent; an explicit empty message stays
        // empty.
        int errorCode = command.optInt("public_error_code", 200003);
        final String message = command.has("public_error_message")
                ? command.optString("public_error_message", "") : "无填充";
        // This delay reaches the three-argument error. Only the banner's delivery uses it to
        // schedule a retry; the other deliveries fall back to the two-argument form.
        final long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        mainHandler.post(() -> delivery.error(errorCode, message, refreshDelayMs));
    }

    /**
     * Schedules one tick for the core's requested time atMs. Ignored for non-positive times and
     * for retired sessions.
     */
    private void executeWake(Session session, long atMs) {
        if (atMs <= 0L || session.destroyed.get()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The runnable first removes its own entry. If retireSession already cleared the
                // entry, or it now holds a different task, the tick is skipped.
                if (!session.wakeTasks.remove(atMs, this)) {
                    return;
                }
                tick(session, LifecycleRelay.isForeground());
            }
        };
        // wakeTasks is keyed by atMs, so repeated wake commands for the same time schedule only
        // one task.
        if (session.wakeTasks.putIfAbsent(atMs, task) != null) {
            return;
        }
        // atMs is on the elapsedRealtime clock (nowMs), but the scheduler takes uptimeMillis, so
        // only the remaining delay is carried over. Example: now 10000, atMs 12500, uptime 8000
        // gives 10500. A time already past gives delay 0.
        long delayMs = Math.max(0L, atMs - nowMs());
        long uptimeMs = SystemClock.uptimeMillis() + delayMs;
        // A null return means nothing was scheduled, so the entry is dropped and a later wake for
        // the same time can try again.
        if (SchedulerNativeBridge.scheduleWakeAt(uptimeMs, task) == null) {
            session.wakeTasks.remove(atMs, task);
        }
    }

    /**
     * A null listener is ignored, so callers need no null check of their own.
     */
    private static void fail(CommonListener listener, int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    /**
     * True when the context is still held and either it does not resolve to an Activity or that
     * Activity is alive. A collected context or any throwable gives false. The result is sent to
     * the core as provider_ready.
     */
    private boolean hostReady() {
        try {
            Context current = context.get();
            if (current == null) {
                return false;
            }
            Activity activity = ActivityUtil.getActivity(current);
            return activity == null || !ActivityUtil.isActivityNotAlive(activity);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * True only when the transform succeeded and its commands have already been executed.
     */
    private boolean invoke(Session session, int command, JSONObject input, Delivery newDelivery) {
        return invokeResult(session, command, input, newDelivery) != null;
    }

    /**
     * All core calls on an existing session go through here, except the retire call. A null or
     * retired session returns null without calling the core.
     */
    private MediationPoolCoreBridge.Result invokeResult(Session session, int command, JSONObject input,
                                                       Delivery newDelivery) {
        if (session == null || session.destroyed.get()) {
            return null;
        }
        put(input, "pool_id", session.poolId);
        put(input, "now_ms", nowMs());
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(session.module, command, input);
        // A failed transform gives null. Statuses in isRuntimeFailure's range also retire the
        // session, so later calls on it stop at the destroyed check.
        if (!result.isSuccess()) {
            if (isRuntimeFailure(result.status)) {
                retireSession(session);
            }
            return null;
        }
        JSONArray commands = result.output.optJSONArray("commands");
        // Commands run before the result is returned, so callers such as leaseEvent inspect an
        // output whose side effects have already happened.
        executeCommands(session, commands, newDelivery);
        return result;
    }

    /**
     * Compares identity. A lease replaced by a newer one on the same handle, or removed by
     * release, retire or a non-shown ack, is inactive.
     */
    final boolean isLeaseActive(Lease lease) {
        return lease != null && lease.session.leases.get(lease.handle) == lease;
    }

    /**
     * Uses the ad's own isValid for reward, banner and interstitial. A splash ad counts as valid
     * whenever the type matches. Null, other types and throwables give false.
     */
    private static boolean isValid(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                return ((DirichletRewardVideoAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletBannerAd) {
                return ((DirichletBannerAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletInterstitialAd) {
                return ((DirichletInterstitialAd) providerObject).isValid();
            }
            return providerObject instanceof DirichletSplashAd;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Sends command 8 with handle, lease_id, event and provider_valid. It then looks for a
     * lease_ack whose handle, lease_id and event all match. A matching ack for any event other
     * than "shown" also removes the lease, ending isLeaseActive; "shown" keeps it so clicks and
     * rewards still pass. Returns true only on a match.
     */
    private boolean leaseEvent(Session session, long handle, long leaseId, String event,
                               boolean providerValid) {
        JSONObject input = baseInput(session);
        put(input, "handle", handle);
        put(input, "lease_id", leaseId);
        put(input, "event", event);
        put(input, "provider_valid", providerValid);
        // executeCommands has already run these commands and skips lease_ack, so this scan is the
        // only place acks are read.
        MediationPoolCoreBridge.Result result = invokeResult(session, 8, input, null);
        JSONArray commands = result == null ? null : result.output.optJSONArray("commands");
        if (commands == null) {
            return false;
        }
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null || !"lease_ack".equals(command.optString("kind"))) {
                continue;
            }
            if (handle != command.optLong("handle") || leaseId != command.optLong("lease_id")
                    || !event.equals(command.optString("event"))) {
                continue;
            }
            if (!"shown".equals(event)) {
                Lease active = session.leases.get(handle);
                // Checking leaseId keeps a newer lease on the same handle from being removed by an
                // ack meant for an older one.
                if (active != null && active.session == session && active.leaseId == leaseId) {
                    session.leases.remove(handle, active);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds a request from the core's load_request fact and refuses it unless space_id is
     * positive and equals the session's space. Missing fields get defaults: empty strings, reward
     * amount 0, sizes -1, mina id 0, slide interval 30.
     */
    private static DirichletAdRequest loadRequest(Session session, JSONObject fact) {
        if (session == null || fact == null) {
            return null;
        }
        long spaceId = fact.optLong("space_id", 0L);
        if (spaceId <= 0L || spaceId != session.locator.spaceId) {
            return null;
        }
        return new DirichletAdRequest.Builder()
                .withSpaceId(spaceId)
                .withQuery(fact.optString("query", ""))
                .withUserId(fact.optString("reward_user_id", ""))
                .withExtra1(fact.optString("reward_extra", ""))
                .withRewardName(fact.optString("reward_name", ""))
                .withRewardAmount(fact.optInt("reward_amount", 0))
                .withExpressViewAcceptedSize(
                        fact.optInt("accepted_width", -1),
                        fact.optInt("accepted_height", -1))
                .withExpressImageAcceptedSize(
                        fact.optInt("accepted_image_width", -1),
                        fact.optInt("accepted_image_height", -1))
                .withMinaId(fact.optLong("mina_id", 0L))
                .withSlideInternal(fact.optInt("slide_interval_seconds", 30))
                .build();
    }

    /**
     * Writes the request fields loadRequest reads back, except space_id, which is sent separately
     * when the pool opens. A null request gives an empty object.
     */
    private static JSONObject loadRequestFacts(DirichletAdRequest request) {
        JSONObject fact = new JSONObject();
        if (request == null) {
            return fact;
        }
        put(fact, "query", request.query);
        put(fact, "reward_user_id", request.userId);
        put(fact, "reward_extra", request.extra1);
        put(fact, "reward_name", request.rewardName);
        put(fact, "reward_amount", request.rewardAmount);
        put(fact, "accepted_width", request.expressViewAcceptedWidth);
        put(fact, "accepted_height", request.expressViewAcceptedHeight);
        put(fact, "accepted_image_width", request.expressImageAcceptedWidth);
        put(fact, "accepted_image_height", request.expressImageAcceptedHeight);
        put(fact, "mina_id", request.minaId);
        put(fact, "slide_interval_seconds", request.slideInternal);
        return fact;
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and is never adjusted. Every now_ms sent
     * to the core and every at_ms it returns use this clock.
     */
    private static long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Lists every held handle with its validity computed now, so each take or tick lets the core
     * see ads that have gone invalid.
     */
    private JSONArray objectFacts(Session session) {
        JSONArray out = new JSONArray();
        for (ObjectRecord record : session.objects.values()) {
            out.put(record.fact());
        }
        return out;
    }

    /**
     * Accepts null, and always reports on the main thread so listener code runs there.
     */
    private void postDeliveryError(Delivery delivery, int errorCode, String message) {
        if (delivery == null) {
            return;
        }
        mainHandler.post(() -> delivery.error(errorCode, message));
    }

    /**
     * Reads track_id from the ad's extra info as a string. Unknown types, missing info or key, and
     * throwables all give an empty string. The key goes into object facts and telemetry.
     */
    private static String providerKey(Object providerObject) {
        try {
            Map<String, Object> info = null;
            if (providerObject instanceof DirichletRewardVideoAd) {
                info = ((DirichletRewardVideoAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletBannerAd) {
                info = ((DirichletBannerAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                info = ((DirichletInterstitialAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletSplashAd) {
                info = ((DirichletSplashAd) providerObject).getDirichletExtraInfo();
            }
            Object value = info == null ? null : info.get("track_id");
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * Finds or creates the handle for a loaded ad by object identity. Scanning backwards lets
     * cleared weak entries be removed by index without skipping any. An ad seen before keeps its
     * handle: the existing record if still held, or else a fresh record that is not put back into
     * objects.
     */
    private ProviderSubmission providerSubmission(Session session, Object providerObject) {
        for (int i = session.providerIdentities.size() - 1; i >= 0; i--) {
            ProviderIdentity identity = session.providerIdentities.get(i);
            Object value = identity.providerObject.get();
            if (value == null) {
                session.providerIdentities.remove(i);
            } else if (value == providerObject) {
                ObjectRecord existing = session.objects.get(identity.handle);
                if (existing != null) {
                    return new ProviderSubmission(existing, false);
                }
                return new ProviderSubmission(
                        new ObjectRecord(identity.handle, providerObject, providerKey(providerObject)),
                        false);
            }
        }

        // Only a never-seen ad gets a new handle, an identity entry and an objects entry, and is
        // marked inserted. Handles start at 1, so the 0 that optLong returns for a missing handle
        // never matches a real object.
        long handle = session.nextHandle.incrementAndGet();
        ObjectRecord record = new ObjectRecord(handle, providerObject, providerKey(providerObject));
        session.providerIdentities.add(new ProviderIdentity(handle, providerObject));
        session.objects.put(handle, record);
        return new ProviderSubmission(record, true);
    }

    /**
     * A JSON write that throws is skipped and that field is simply left out of the fact.
     */
    private static void put(JSONObject fact, String key, Object value) {
        try {
            fact.put(key, value);
        } catch (Throwable ignored) {
            // Facts are written best effort.
        }
    }

    /**
     * Runs once per session; the destroyed flag set here also makes invokeResult ignore the
     * session from then on. Steps in order: unmap the locator only if it still points here, cancel
     * wakes, send command 12 and run its commands. Then every remaining Delivery fails with 200003
     * and every held ad is destroyed.
     */
    private void retireSession(Session session) {
        if (session == null || !session.destroyed.compareAndSet(false, true)) {
            return;
        }
        if (sessions.get(session.locator) == session) {
            sessions.remove(session.locator);
        }
        for (Runnable wake : session.wakeTasks.values()) {
            SchedulerNativeBridge.cancelWake(wake);
        }
        session.wakeTasks.clear();

        JSONObject retire = baseInput(session);
        put(retire, "pool_id", session.poolId);
        // transform is called directly because invokeResult would now return null for this
        // destroyed session.
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(session.module, 12, retire);
        if (result.isSuccess()) {
            JSONArray commands = result.output.optJSONArray("commands");
            executeCommands(session, commands, null);
        }
        // Deliveries already removed by the core's terminal or deliver commands just above got
        // their own outcome and are not failed again here.
        for (Delivery delivery : new ArrayList<>(session.pendingDeliveries.values())) {
            postDeliveryError(delivery, 200003, "无填充");
        }
        session.pendingDeliveries.clear();
        // Each record is removed through the map and destroyed only if this call removed it, so no
        // handle is destroyed twice by this loop.
        for (ObjectRecord record : new ArrayList<>(session.objects.values())) {
            ObjectRecord removed = session.objects.remove(record.handle);
            session.leases.remove(record.handle);
            if (removed != null) {
                mainHandler.post(() -> destroy(removed.providerObject));
            }
        }
        session.providerIdentities.clear();
    }

    /**
     * Runs inline when already on the runtime queue, which keeps nested calls in order instead of
     * queueing behind themselves. Otherwise it returns the result of runOnRuntimeQueue, and
     * callers treat false as the task not being accepted.
     */
    private boolean runOnPoolQueue(Runnable task) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (runtime.isOnRuntimeQueue()) {
            task.run();
            return true;
        }
        return runtime.runOnRuntimeQueue(task);
    }

    /**
     * Sends command 1 with the open facts on every call, even when a session exists, with mode
     * auto and loading_enabled false. A live existing session is reused only if the core returns
     * the same pool id and the module object is the same. Otherwise the old session is retired and
     * a new one takes its place under the locator.
     */
    private Session session(String format, DirichletAdRequest request, boolean explicitAuto) {
        Locator locator = new Locator(request.spaceId, format);
        JSONObject open = new JSONObject();
        put(open, "platform", "android");
        put(open, "control_scope", "current");
        // space_id is sent as a string here but read back as a number from load_request facts;
        // loadRequest compares it numerically.
        put(open, "space_id", String.valueOf(request.spaceId));
        put(open, "format", format);
        put(open, "scope_id", scopeId);
        put(open, "mode", "auto");
        put(open, "explicit_auto", explicitAuto);
        put(open, "loading_enabled", false);
        put(open, "provider_ready", hostReady());
        put(open, "foreground", LifecycleRelay.isForeground());
        put(open, "load_request", loadRequestFacts(request));
        put(open, "now_ms", nowMs());
        // If getModule throws, the module stays null and the transform result alone decides
        // whether the pool opens.
        WasmModule module = null;
        try {
            module = DirichletRuntime.getInstance().getModule("core");
        } catch (Throwable error) {
            // A missing module is passed on to MediationPoolCoreBridge as null.
        }
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(
                module, 1, open);
        if (!result.isSuccess()) {
            return null;
        }
        long poolId = result.output.optLong("pool_id", 0L);
        // A success without a positive pool_id is treated as a failure to open.
        if (poolId <= 0L) {
            return null;
        }
        Session existing = sessions.get(locator);
        if (existing != null && !existing.destroyed.get()
                && existing.poolId == poolId && existing.module == module) {
            executeCommands(existing, result.output.optJSONArray("commands"), null);
            return existing;
        }
        if (existing != null) {
            retireSession(existing);
        }
        Session session = new Session(locator, poolId, module);
        sessions.put(locator, session);
        executeCommands(session, result.output.optJSONArray("commands"), null);
        return session;
    }

    private void submitLoadFailure(Session session, long ticket, int errorCode, String message) {
        submitLoadFailure(session, ticket, errorCode, message, false);
    }

    /**
     * Registers the ad under a handle, then sends command 6 with status success and just this
     * object's fact. If the core call fails, only an object inserted by this call is removed and
     * destroyed.
     */
    private void submitLoadSuccess(Session session, long ticket, Object providerObject) {
        if (providerObject == null) {
            submitLoadFailure(session, ticket, -1, "null provider object");
            return;
        }

        ProviderSubmission submission = providerSubmission(session, providerObject);
        ObjectRecord record = submission.record;
        long handle = record.handle;
        JSONObject input = baseInput(session);
        put(input, "load_token", ticket);
        put(input, "status", "success");
        JSONArray objectFacts = new JSONArray();
        objectFacts.put(record.fact());
        put(input, "objects", objectFacts);
        if (!invoke(session, 6, input, null)) {
            // An object known before this call is left in place, because it may already be leased
            // or cached under that handle.
            ObjectRecord orphan = submission.inserted ? session.objects.remove(handle) : null;
            if (orphan != null) {
                mainHandler.post(() -> destroy(orphan.providerObject));
            }
        }
    }

    /**
     * Requests an ad with command 5, sending every object's fact and the caller's request.
     * executeCommands ties the Delivery to the request token the core opens. If the call fails,
     * the caller gets 200003 at once.
     */
    private void take(Session session, DirichletAdRequest request, Delivery delivery) {
        JSONObject input = baseInput(session);
        put(input, "objects", objectFacts(session));
        put(input, "load_request", loadRequestFacts(request));
        if (!invoke(session, 5, input, delivery)) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * Ticks one session from a wake task; the work happens on the runtime queue.
     */
    private void tick(Session session, boolean foreground) {
        runOnPoolQueue(() -> tickOnPoolQueue(session, foreground));
    }

    /**
     * Iterates over a copy, because ticking can retire a session and remove it from the map.
     */
    private void tickAll(boolean foreground) {
        runOnPoolQueue(() -> {
            for (Session session : new ArrayList<>(sessions.values())) {
                tickOnPoolQueue(session, foreground);
            }
        });
    }

    /**
     * Sends command 9 with the foreground flag and all object facts. Any loads, releases or wakes
     * come back as commands.
     */
    private void tickOnPoolQueue(Session session, boolean foreground) {
        if (session == null || session.destroyed.get()) {
            return;
        }
        JSONObject input = baseInput(session);
        put(input, "foreground", foreground);
        put(input, "objects", objectFacts(session));
        invoke(session, 9, input, null);
    }

    /**
     * Reports telemetry event 1 with the space id, the format string and the ad's track id.
     */
    private void trackAutoShow(Session session, ObjectRecord record) {
        Map<String, Object> data = new HashMap<>();
        data.put("ad_space_id", session.locator.spaceId);
        data.put("ad_space_type", session.locator.format);
        data.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(1, data);
    }

    /**
     * Reports telemetry event 27 with the same three fields, for releases whose reason is
     * provider_invalid or ttl_expired.
     */
    private void trackInvalid(Session session, ObjectRecord record) {
        Map<String, Object> data = new HashMap<>();
        data.put("ad_space_id", session.locator.spaceId);
        data.put("ad_space_type", session.locator.format);
        data.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(27, data);
    }

    /**
     * Reports event 4; unlike the other reports, the space type here is the AdType value, not the
     * format string.
     */
    private void trackPreload(DirichletAdRequest request, AdType type) {
        Map<String, Object> data = new HashMap<>();
        data.put("ad_space_id", request.spaceId);
        data.put("ad_space_type", type);
        MediationTelemetryHost.report(4, data);
    }

    /**
     * Telemetry is sent on the caller's thread before the queue hop, so it fires even if the queue
     * refuses the task. The reward pool opens with explicit_auto false and then gets command 4
     * with the request facts. There is no listener, so every failure here is silent.
     */
    public void preloadReward(DirichletAdRequest request) {
        if (request == null) {
            return;
        }
        trackPreload(request, AdType.RewardedAd);
        runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, false);
            if (session == null) {
                return;
            }
            JSONObject input = baseInput(session);
            put(input, "load_request", loadRequestFacts(request));
            invoke(session, 4, input, null);
        });
    }

    /**
     * Null request, context or container returns without calling the listener. A session that
     * cannot be opened, or a refused queue task, fails with 200003 on the main thread.
     */
    public void showBanner(DirichletAdRequest request,
                           Context context,
                           ViewGroup container,
                           DirichletAdNative.BannerAutoAdListener listener) {
        if (request == null || context == null || container == null) {
            return;
        }
        boolean posted = runOnPoolQueue(() -> {
            Session session = session(FORMAT_BANNER, request, true);
            if (session == null) {
                mainHandler.post(() -> fail(listener, 200003, "无填充"));
                return;
            }
            // The controller is built and started on the main thread because it creates and
            // attaches a FrameLayout.
            mainHandler.post(() -> new BannerController(session, request, context, container, listener).start());
        });
        if (!posted) {
            mainHandler.post(() -> fail(listener, 200003, "无填充"));
        }
    }

    /**
     * Null request or activity returns silently. The Delivery is created on the caller's thread
     * and gets 200003 if no session can be opened or the queue refuses the task.
     */
    public void showInterstitial(DirichletAdRequest request,
                                 Activity activity,
                                 DirichletAdNative.InterstitialAutoAdListener listener) {
        if (request == null || activity == null) {
            return;
        }
        Delivery delivery = new InterstitialDelivery(activity, listener);
        boolean posted = runOnPoolQueue(() -> {
            Session session = session(FORMAT_INTERSTITIAL, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
                return;
            }
            take(session, request, delivery);
        });
        if (!posted) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * Same flow as showInterstitial for the reward pool, with a RewardDelivery holding the
     * Activity weakly.
     */
    public void showReward(DirichletAdRequest request,
                           Activity activity,
                           DirichletAdNative.RewardVideoAutoAdListener listener) {
        if (request == null || activity == null) {
            return;
        }
        Delivery delivery = new RewardDelivery(activity, listener);
        boolean posted = runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
                return;
            }
            take(session, request, delivery);
        });
        if (!posted) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * Unlike the other show calls, a null container is reported to the listener right away, on the
     * calling thread. A null request, checked after it, returns silently.
     */
    public void showSplash(DirichletAdRequest request,
                           ViewGroup container,
                           DirichletAdNative.SplashAutoAdListener listener) {
        if (container == null) {
            fail(listener, ErrorCodeEnum.CONTAINER_NULL.getCode(), ErrorCodeEnum.CONTAINER_NULL.getDesc());
            return;
        }
        if (request == null) {
            return;
        }
        Delivery delivery = new SplashDelivery(container, listener);
        boolean posted = runOnPoolQueue(() -> {
            Session session = session(FORMAT_SPLASH, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
                return;
            }
            take(session, request, delivery);
        });
        if (!posted) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * Sends command 6 with status failure, the error details and an empty objects array. A null
     * message is sent as an empty string.
     */
    private void submitLoadFailure(Session session, long ticket, int errorCode, String message,
                                   boolean providerError) {
        JSONObject input = baseInput(session);
        put(input, "load_token", ticket);
        put(input, "status", "failure");
        put(input, "error_code", errorCode);
        put(input, "error_message", message == null ? "" : message);
        put(input, "provider_error", providerError);
        put(input, "objects", new JSONArray());
        invoke(session, 6, input, null);
    }

    /**
     * Inclusive range: -9811 through -9817 retire the session, while -9810 or -9818 only fail the
     * single call.
     */
    private static boolean isRuntimeFailure(int status) {
        return status <= -9811 && status >= -9817;
    }

    /**
     * Shared by every instance, so scope ids never repeat within a process.
     */
    private static final AtomicLong NEXT_SCOPE = new AtomicLong();

    /**
     * Session map key. Equality and hash use spaceId and format only, and format must be non-null
     * because both methods dereference it.
     */
    public static final class Locator {
        final long spaceId;
        final String format;

        public Locator(long spaceId, String format) {
            this.spaceId = spaceId;
            this.format = format;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Locator)) {
                return false;
            }
            Locator that = (Locator) other;
            return spaceId == that.spaceId && format.equals(that.format);
        }

        @Override
        public int hashCode() {
            // Example: spaceId 5 gives 5 * 31 + format.hashCode(), since a Long's hash equals its
            // value for small non-negative numbers.
            return Long.valueOf(spaceId).hashCode() * 31 + format.hashCode();
        }
    }

    /**
     * Invoked by the shell on the main thread. show may throw to signal that its target is
     * unavailable, and the shell turns that into show_failed plus error 200004.
     */
    public interface Delivery {
        void show(Object provider, Lease lease);

        void error(int errorCode, String message);

        /**
         * The refresh delay is dropped unless an implementation overrides this; only the banner's
         * delivery does.
         */
        default void error(int errorCode, String message, long refreshDelayMs) {
            error(errorCode, message);
        }
    }

    /**
     * Mutable state of one pool, tied to the core's pool id and to the module that created it.
     */
    public static final class Session {
        final Locator locator;
        final long poolId;
        final WasmModule module;
        /**
         * Handle to record for every ad the shell still owns; an entry is removed before its ad is
         * destroyed.
         */
        final ConcurrentMap<Long, ObjectRecord> objects = new ConcurrentHashMap<>();
        /**
         * Pending wake runnables keyed by core time, so retireSession can cancel them all.
         */
        final ConcurrentMap<Long, Runnable> wakeTasks = new ConcurrentHashMap<>();
        /**
         * A plain list that only providerSubmission and retireSession touch; it lets a resubmitted
         * ad keep its handle.
         */
        final List<ProviderIdentity> providerIdentities = new ArrayList<>();
        /**
         * Request token to waiting Delivery; each entry leaves through deliver, terminal or
         * retire.
         */
        final ConcurrentMap<Long, Delivery> pendingDeliveries = new ConcurrentHashMap<>();
        /**
         * At most one lease per handle; lease identity decides whether show, click and close
         * callbacks still count.
         */
        final ConcurrentMap<Long, Lease> leases = new ConcurrentHashMap<>();
        final AtomicLong nextHandle = new AtomicLong();
        /**
         * Set once by retireSession and never cleared.
         */
        final AtomicBoolean destroyed = new AtomicBoolean(false);

        public Session(Locator locator, long poolId, WasmModule module) {
            this.locator = locator;
            this.poolId = poolId;
            this.module = module;
        }
    }

    /**
     * Fixed pairing of a handle, the ad object and its track id.
     */
    public static final class ObjectRecord {
        final long handle;
        final Object providerObject;
        final String providerKey;

        public ObjectRecord(long handle, Object providerObject, String providerKey) {
            this.handle = handle;
            this.providerObject = providerObject;
            this.providerKey = providerKey;
        }

        /**
         * Validity is recomputed on every call; the handle and key stay fixed.
         */
        public JSONObject fact() {
            JSONObject fact = new JSONObject();
            put(fact, "handle", handle);
            put(fact, "provider_key", providerKey);
            put(fact, "valid", isValid(providerObject));
            return fact;
        }
    }

    /**
     * The weak reference stops this list from keeping loaded ads alive; cleared entries are
     * removed during scans.
     */
    public static final class ProviderIdentity {
        final long handle;
        final WeakReference<Object> providerObject;

        public ProviderIdentity(long handle, Object providerObject) {
            this.handle = handle;
            this.providerObject = new WeakReference<>(providerObject);
        }
    }

    /**
     * inserted is true only when this submission created the handle, which tells submitLoadSuccess
     * whether a rollback may destroy the ad.
     */
    public static final class ProviderSubmission {
        final ObjectRecord record;
        final boolean inserted;

        public ProviderSubmission(ObjectRecord record, boolean inserted) {
            this.record = record;
            this.inserted = inserted;
        }
    }

    /**
     * One grant of a handle to one Delivery. The shell compares leases by identity, not by
     * leaseId. refreshDelayMs comes from the deliver command.
     */
    public static final class Lease {
        final Session session;
        final long handle;
        final long leaseId;
        final long refreshDelayMs;

        public Lease(Session session, long handle, long leaseId, long refreshDelayMs) {
            this.session = session;
            this.handle = handle;
            this.leaseId = leaseId;
            this.refreshDelayMs = refreshDelayMs;
        }
    }

    /**
     * Keeps the Activity weakly; show throws if it was collected or the provider is not a reward
     * ad.
     */
    public final class RewardDelivery implements Delivery {
        private final WeakReference<Activity> activity;
        final DirichletAdNative.RewardVideoAutoAdListener listener;

        public RewardDelivery(Activity activity, DirichletAdNative.RewardVideoAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void show(Object provider, Lease lease) {
            Activity current = activity.get();
            if (!(provider instanceof DirichletRewardVideoAd) || current == null) {
                throw new IllegalStateException("reward provider unavailable");
            }
            DirichletRewardVideoAd reward = (DirichletRewardVideoAd) provider;
            // Setting the listener on every show keeps its callbacks tied to this lease.
            reward.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    // onAdShow reaches the app only after the core acknowledges "shown". The close
                    // ack also ends the lease.
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true,
                            () -> { if (listener != null) listener.onAdShow(); });
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false,
                            () -> { if (listener != null) listener.onAdClose(); });
                }

                @Override
                public void onAdClick() {
                    // Clicks and reward results are forwarded only while the lease is active, so
                    // they stop once a close has been acknowledged.
                    if (isLeaseActive(lease) && listener != null) listener.onAdClick();
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                           int errorCode, String errorMsg) {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
                    }
                }
            });
            // The ad is shown only after the interaction listener is set, so its first callbacks
            // are not missed.
            reward.showRewardVideoAd(current);
        }

        @Override
        public void error(int errorCode, String message) {
            fail(listener, errorCode, message);
        }
    }

    /**
     * Same lease rules as RewardDelivery, but for interstitial ads and with no reward callback.
     */
    public final class InterstitialDelivery implements Delivery {
        private final WeakReference<Activity> activity;
        final DirichletAdNative.InterstitialAutoAdListener listener;

        public InterstitialDelivery(Activity activity,
                                    DirichletAdNative.InterstitialAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void show(Object provider, Lease lease) {
            Activity current = activity.get();
            if (!(provider instanceof DirichletInterstitialAd) || current == null) {
                throw new IllegalStateException("interstitial provider unavailable");
            }
            DirichletInterstitialAd interstitial = (DirichletInterstitialAd) provider;
            interstitial.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true,
                            () -> { if (listener != null) listener.onAdShow(); });
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false,
                            () -> { if (listener != null) listener.onAdClose(); });
                }

                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) listener.onAdClick();
                }
            });
            interstitial.show(current);
        }

        @Override
        public void error(int errorCode, String message) {
            fail(listener, errorCode, message);
        }
    }

    /**
     * Keeps the host container weakly; show throws if it was collected or the provider is not a
     * splash ad.
     */
    public final class SplashDelivery implements Delivery {
        private final WeakReference<ViewGroup> container;
        final DirichletAdNative.SplashAutoAdListener listener;

        public SplashDelivery(ViewGroup container, DirichletAdNative.SplashAutoAdListener listener) {
            this.container = new WeakReference<>(container);
            this.listener = listener;
        }

        @Override
        public void show(Object provider, Lease lease) {
            ViewGroup current = container.get();
            if (!(provider instanceof DirichletSplashAd) || current == null) {
                throw new IllegalStateException("splash provider unavailable");
            }
            DirichletSplashAd splash = (DirichletSplashAd) provider;
            splash.setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true,
                            () -> { if (listener != null) listener.onAdShow(); });
                }

                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) listener.onAdClick();
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false,
                            () -> { if (listener != null) listener.onAdClose(); });
                }
            });
            // The container is emptied so the splash is its only content.
            current.removeAllViews();
            splash.show(current);
        }

        @Override
        public void error(int errorCode, String message) {
            fail(listener, errorCode, message);
        }
    }

    /** Shows banner leases in its own container and requests the next one after each refresh delay. */
    public final class BannerController implements View.OnAttachStateChangeListener {
        /**
         * All of a controller's requests go to this one session, even if the locator is later
         * reopened under a new pool.
         */
        final Session session;
        private final DirichletAdRequest request;
        private final WeakReference<ViewGroup> hostContainer;
        final DirichletAdNative.BannerAutoAdListener listener;
        /**
         * Every banner view is placed inside this frame. The host container's own children are
         * removed only once, at start.
         */
        final FrameLayout ownedContainer;
        /**
         * One-way flag; once set, no further request, refresh or show happens.
         */
        final AtomicBoolean released = new AtomicBoolean(false);
        /**
         * The banner currently displayed. Callbacks from any other lease are ignored by comparing
         * against this.
         */
        volatile Lease currentLease;

        public BannerController(Session session, DirichletAdRequest request, Context context,
                                ViewGroup container,
                                DirichletAdNative.BannerAutoAdListener listener) {
            this.session = session;
            this.request = request;
            this.hostContainer = new WeakReference<>(container);
            this.listener = listener;
            this.ownedContainer = new FrameLayout(context);
        }

        /**
         * Runs on the main thread. A collected host container makes start do nothing and tell the
         * listener nothing. The attach listener ends the controller when the frame is detached.
         */
        public void start() {
            ViewGroup container = hostContainer.get();
            if (container == null) {
                return;
            }
            container.removeAllViews();
            container.addView(ownedContainer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ownedContainer.addOnAttachStateChangeListener(this);
            requestNext();
        }

        /**
         * Each call creates a new Delivery and asks the pool for an ad. The cycle continues
         * through scheduleNext after an acknowledged show, or after an error while a banner is
         * still shown.
         */
        public void requestNext() {
            if (released.get()) {
                return;
            }
            Delivery delivery = new Delivery() {
                @Override
                public void show(Object provider, Lease lease) {
                    // A banner arriving after release throws, so the shell reports show_failed for
                    // it.
                    if (!(provider instanceof DirichletBannerAd) || released.get()) {
                        throw new IllegalStateException("banner provider unavailable");
                    }
                    DirichletBannerAd banner = (DirichletBannerAd) provider;
                    banner.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
                        @Override
                        public void onAdShow() {
                            // Callbacks from a banner that has already been replaced are ignored.
                            if (currentLease != lease) {
                                return;
                            }
                            enqueueLeaseEvent(session, lease.handle, lease.leaseId, "shown", true,
                                    () -> {
                                        if (currentLease != lease) return;
                                        if (listener != null) listener.onAdShow();
                                        // Refreshing waits for the core's "shown" ack and uses the
                                        // delay from the deliver command; a delay of 0 ends
                                        // refreshing.
                                        scheduleNext(lease.refreshDelayMs);
                                    });
                        }

                        @Override
                        public void onAdClick() {
                            if (currentLease == lease && isLeaseActive(lease) && listener != null) {
                                listener.onAdClick();
                            }
                        }

                        @Override
                        public void onAdClose() {
                            if (currentLease != lease) {
                                return;
                            }
                            enqueueLeaseEvent(session, lease.handle, lease.leaseId, "close", false,
                                    () -> {
                                        if (currentLease != lease) return;
                                        // Clearing currentLease first means releaseController
                                        // sends no extra release, since the core has already
                                        // acknowledged the close.
                                        currentLease = null;
                                        releaseController();
                                        if (listener != null) listener.onAdClose();
                                    });
                        }
                    });
                    // The new banner replaces the old one in the frame, and the previous lease is
                    // released afterward. Example: lease A is showing and B is delivered, so A
                    // gets "release".
                    Lease previous = currentLease;
                    currentLease = lease;
                    ownedContainer.removeAllViews();
                    ownedContainer.addView(banner.getBannerView());
                    if (previous != null && previous != lease) {
                        enqueueLeaseEvent(session, previous.handle, previous.leaseId,
                                "release", false, null);
                    }
                }

                @Override
                public void error(int errorCode, String message) {
                    error(errorCode, message, 0L);
                }

                @Override
                public void error(int errorCode, String message, long refreshDelayMs) {
                    // With no banner showing, the error reaches the listener unless the
                    // controller has already ended. Otherwise the current banner stays, and a
                    // retry is scheduled silently after the delay; 0 stops the cycle.
                    if (currentLease == null) {
                        if (listener != null && !released.get()) listener.onError(errorCode, message);
                        return;
                    }
                    scheduleNext(refreshDelayMs);
                }
            };
            // If the queue refuses the task, the error is reported right away on the calling
            // thread.
            if (!runOnPoolQueue(() -> take(session, request, delivery))) {
                delivery.error(200003, "无填充");
            }
        }

        /**
         * Posts requestNext on the main handler after the delay. Released state is checked both
         * here and again when requestNext runs.
         */
        final void scheduleNext(long refreshDelayMs) {
            if (released.get() || refreshDelayMs <= 0L) {
                return;
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestNext();
                }
            }, refreshDelayMs);
        }

        /**
         * Runs once. It unhooks the attach listener, releases the current lease if any, and
         * removes the frame from its parent. Reached on detach or after an acknowledged close.
         */
        public void releaseController() {
            if (!released.compareAndSet(false, true)) {
                return;
            }
            ownedContainer.removeOnAttachStateChangeListener(this);
            Lease lease = currentLease;
            currentLease = null;
            if (lease != null) {
                enqueueLeaseEvent(session, lease.handle, lease.leaseId, "release", false, null);
            }
            ViewParent parent = ownedContainer.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(ownedContainer);
            }
        }

        /**
         * Detaching ends the controller for good; attaching again does not restart it.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            releaseController();
        }

        @Override
        public void onViewAttachedToWindow(View view) { }
    }

    /**
     * Process-wide singleton. It subscribes to AndroidLifecycleHost once, when the class
     * initializes, and keeps shells weakly.
     */
    public static final class LifecycleRelay implements AndroidLifecycleHost.AppStateListener {
        private static final LifecycleRelay INSTANCE = new LifecycleRelay();

        /**
         * Copy-on-write lets register run while a broadcast is iterating.
         */
        private final CopyOnWriteArrayList<WeakReference<MediationAutoPoolShell>> shells =
                new CopyOnWriteArrayList<>();

        private LifecycleRelay() {
            try {
                AndroidLifecycleHost.getInstance().addAppStateListener(this);
            } catch (Throwable error) {
                // Lifecycle callbacks are best effort.
            }
        }

        public static void register(MediationAutoPoolShell shell) {
            INSTANCE.shells.add(new WeakReference<>(shell));
        }

        /**
         * If the lifecycle host throws, the app is assumed to be in the foreground.
         */
        public static boolean isForeground() {
            try {
                return AndroidLifecycleHost.getInstance().isAppInForeground();
            } catch (Throwable error) {
                return true;
            }
        }

        @Override
        public void onAppForeground() {
            broadcast(true);
        }

        @Override
        public void onAppBackground() {
            broadcast(false);
        }

        /**
         * Ticks all sessions of every shell still alive and removes references to shells that have
         * been collected.
         */
        private void broadcast(boolean foreground) {
            List<WeakReference<MediationAutoPoolShell>> dead = new ArrayList<>();
            for (WeakReference<MediationAutoPoolShell> reference : shells) {
                MediationAutoPoolShell shell = reference.get();
                if (shell == null) {
                    dead.add(reference);
                    continue;
                }
                shell.tickAll(foreground);
            }
            shells.removeAll(dead);
        }
    }
}
