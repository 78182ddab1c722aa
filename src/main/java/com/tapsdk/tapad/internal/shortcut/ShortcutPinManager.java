package com.tapsdk.tapad.internal.shortcut;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;
import java.util.UUID;

/**
 * Pins a shortcut to the launcher and reports one result per request.
 */
public final class ShortcutPinManager {

    private ShortcutPinManager() {
    }

    /**
     * Asks the launcher to pin the shortcut. The callback gets exactly one result on the main
     * thread: from the launcher's callback, from the pinned shortcuts when the timeout of
     * {@code options} passes, or at once when the launcher can't take the request.
     */
    public static void requestPinShortcut(Context context, String shortcutId, CharSequence label, Intent intent,
                                          ShortcutPinOptions options, ShortcutPinCallback callback) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            ShortcutPinRegistry.dispatch(callback, failure(shortcutId, ShortcutPinStatus.UNSUPPORTED,
                    "Launcher does not support pinned shortcuts."));
            return;
        }
        String token = UUID.randomUUID().toString();
        ShortcutPinRegistry.register(context, token, shortcutId, callback, options);
        String failure;
        try {
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(label)
                    .setIntent(intent)
                    .build();
            Intent result = new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT, ShortcutPinRegistry.createResultUri(token))
                    .setPackage(context.getPackageName())
                    .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, token)
                    .putExtra(ShortcutPinRegistry.EXTRA_SHORTCUT_ID, shortcutId);
            PendingIntent resultIntent = PendingIntent.getBroadcast(context, 0, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (manager.requestPinShortcut(shortcut, resultIntent.getIntentSender())) {
                return;
            }
            failure = "Launcher refused the pin request.";
        } catch (RuntimeException e) {
            failure = "Pin request failed: " + e;
        }
        ShortcutPinRegistry.cancel(token);
        ShortcutPinRegistry.dispatch(callback, failure(shortcutId, ShortcutPinStatus.FAILED, failure));
    }

    /**
     * Whether the launcher's pinned shortcuts hold {@code shortcutId}.
     */
    public static boolean isPinnedShortcut(Context context, String shortcutId) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || shortcutId == null) {
            return false;
        }
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        for (ShortcutInfo shortcut : pinned) {
            if (shortcutId.equals(shortcut.getId())) {
                return true;
            }
        }
        return false;
    }

    private static ShortcutPinResult failure(String shortcutId, ShortcutPinStatus status, String message) {
        return new ShortcutPinResult(shortcutId, status, ShortcutPinSource.REQUEST, false, message);
    }
}
