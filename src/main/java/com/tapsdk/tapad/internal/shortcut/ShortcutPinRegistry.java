/*
 * Tracks shortcut pin requests that are still in flight, keyed by a token, and delivers at most
 * one result per token to its callback on the main thread. register stores a PendingRequest in the
 * shared concurrent map, registers a receiver that matches only that token's result URI, and
 * schedules a timeout on the main handler. Either the launcher broadcast (onStandardCallback) or
 * the timeout calls complete. The first one removes the entry, and the later one finds nothing.
 * Removing an entry through complete or cancel stops its timeout, unregisters its receiver and
 * drops its callback.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.util.concurrent.ConcurrentHashMap;

final class ShortcutPinRegistry {

    /**
     * Both the receiver filter and onStandardCallback require this action, so an intent with any
     * other action is ignored.
     */
    static final String ACTION_STANDARD_RESULT =
        "com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT";
    static final String EXTRA_SHORTCUT_ID =
        "com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID";
    static final String EXTRA_TOKEN = "com.tapsdk.tapad.internal.shortcut.extra.TOKEN";

    private static final String RESULT_URI_AUTHORITY = "result";
    private static final String RESULT_URI_SCHEME = "tapad-shortcut-pin";
    /**
     * Timeouts and off-main-thread callback dispatch are posted here, so every timeout and every
     * callback runs on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * remove on this map is atomic, so when complete and cancel race for a token, only one caller
     * gets the entry.
     */
    private static final ConcurrentHashMap<String, PendingRequest> PENDING =
        new ConcurrentHashMap<String, PendingRequest>();

    private ShortcutPinRegistry() {
    }

    /**
     * Releases the request without invoking its callback. An unknown or already finished token is
     * a no-op.
     */
    public static void cancel(String token) {
        PendingRequest pendingRequest = PENDING.remove(token);
        if (pendingRequest != null) {
            pendingRequest.clear();
        }
    }

    public static void complete(String token, final ShortcutPinResult result) {
        // Because remove is atomic, a second completion for the same token returns here. For
        // example, a timeout that fires after the broadcast was already handled does nothing.
        PendingRequest pendingRequest = PENDING.remove(token);
        if (pendingRequest == null) {
            return;
        }
        // consumeCallback reads the callback before clearing, and clearing also removes the queued
        // timeout and unregisters the receiver.
        final ShortcutPinCallback callback = pendingRequest.consumeCallback();
        if (callback != null) {
            dispatch(callback, result);
        }
    }

    public static Uri createResultUri(String token) {
        // The token is concatenated without escaping, so it must match the literal path "/" +
        // token added in registerResultReceiver.
        return Uri.parse(RESULT_URI_SCHEME + "://" + RESULT_URI_AUTHORITY + "/" + token);
    }

    public static void dispatch(final ShortcutPinCallback callback, final ShortcutPinResult result) {
        // Runs inline when already on the main looper and posts otherwise, so onResult runs on the
        // main thread in both cases.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public static void onStandardCallback(Context context, Intent intent) {
        if (intent == null || !ACTION_STANDARD_RESULT.equals(intent.getAction())) {
            return;
        }

        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            return;
        }

        // This uses get rather than remove, because complete does the removal. If the entry is
        // already gone, complete below simply returns.
        PendingRequest pendingRequest = PENDING.get(token);
        String shortcutId = intent.getStringExtra(EXTRA_SHORTCUT_ID);
        // Falls back to the registered shortcut id when the intent lacks one. If neither exists,
        // it returns without completing, and the timeout later settles the request.
        if (shortcutId == null && pendingRequest != null) {
            shortcutId = pendingRequest.shortcutId;
        }
        if (shortcutId == null) {
            return;
        }

        // The status is SUCCESS either way. The pinned flag and the message only record whether
        // the pinned-shortcut query already confirms it.
        boolean pinned = ShortcutPinManager.isPinnedShortcut(
            context.getApplicationContext(),
            shortcutId
        );
        complete(
            token,
            new ShortcutPinResult(
                shortcutId,
                ShortcutPinStatus.SUCCESS,
                ShortcutPinSource.STANDARD_CALLBACK,
                pinned,
                pinned
                    ? "Launcher accepted the pin request and pinned shortcuts confirms it."
                    : "Launcher accepted the pin request. Pinned shortcuts did not confirm it yet."
            )
        );
    }

    public static void register(
        final Context context,
        final String token,
        final String shortcutId,
        ShortcutPinCallback callback,
        final ShortcutPinOptions options
    ) {
        // Uses the application context when available, so the receiver registration and the later
        // query are not tied to the caller's context.
        Context applicationContext = context.getApplicationContext();
        final Context appContext = applicationContext != null ? applicationContext : context;
        final PendingRequest pendingRequest = new PendingRequest(appContext, shortcutId, callback);
        pendingRequest.registerResultReceiver(token);
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns if the entry was already completed or cancelled (get returns null), or
                // if a later register reused the token and replaced this request.
                PendingRequest current = PENDING.get(token);
                if (current != pendingRequest) {
                    return;
                }

                // A final pinned-shortcut query decides the outcome: SUCCESS from
                // PINNED_SHORTCUTS_QUERY if the shortcut is found, otherwise CANCELLED_OR_TIMEOUT
                // from TIMEOUT.
                boolean pinned = ShortcutPinManager.isPinnedShortcut(
                    pendingRequest.context,
                    shortcutId
                );
                complete(
                    token,
                    new ShortcutPinResult(
                        shortcutId,
                        pinned ? ShortcutPinStatus.SUCCESS : ShortcutPinStatus.CANCELLED_OR_TIMEOUT,
                        pinned ? ShortcutPinSource.PINNED_SHORTCUTS_QUERY : ShortcutPinSource.TIMEOUT,
                        pinned,
                        pinned
                            ? "Shortcut was found in pinned shortcuts after timeout."
                            : "No launcher callback was received before timeout."
                    )
                );
            }
        };

        // The runnable is attached before the entry is published, so a clear reached through the
        // map can always remove it.
        pendingRequest.setTimeoutRunnable(timeoutRunnable);
        PENDING.put(token, pendingRequest);

        // Posted after put, so that when the runnable fires, its identity check finds this
        // request.
        MAIN_HANDLER.postDelayed(timeoutRunnable, options.getTimeoutMillis());
    }

    /**
     * Holds the state for one token. It is mutated without synchronization from whichever thread
     * calls complete or cancel.
     */
    public static final class PendingRequest {

        private ShortcutPinCallback callback;
        private final Context context;
        private BroadcastReceiver resultReceiver;
        private boolean resultReceiverRegistered;
        private final String shortcutId;
        private Runnable timeoutRunnable;

        private PendingRequest(Context context, String shortcutId, ShortcutPinCallback callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        /**
         * Idempotent, because each step null-checks or resets its field, so a repeated clear or
         * consumeCallback is harmless.
         */
        private void clear() {
            if (timeoutRunnable != null) {
                MAIN_HANDLER.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            unregisterResultReceiver();
            callback = null;
        }

        /**
         * Captures the callback before clear nulls it. A second call returns null.
         */
        private ShortcutPinCallback consumeCallback() {
            ShortcutPinCallback consumedCallback = callback;
            clear();
            return consumedCallback;
        }

        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        private void registerResultReceiver(String token) {
            resultReceiver = new ShortcutPinResultReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STANDARD_RESULT);
            filter.addDataScheme(RESULT_URI_SCHEME);
            filter.addDataAuthority(RESULT_URI_AUTHORITY, null);
            filter.addDataPath("/" + token, PatternMatcher.PATTERN_LITERAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(resultReceiver, filter);
            }
            resultReceiverRegistered = true;
        }

        private void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }

        private void unregisterResultReceiver() {
            // Exceptions from unregistering are swallowed, and finally resets both fields so that
            // later calls return early here.
            if (!resultReceiverRegistered || resultReceiver == null) {
                return;
            }
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (Throwable ignored) {
            } finally {
                resultReceiverRegistered = false;
                resultReceiver = null;
            }
        }
    }
}
