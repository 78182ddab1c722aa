package com.tapsdk.tapad.internal.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the launcher's pin result broadcast for one request.
 */
public final class ShortcutPinResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ShortcutPinRegistry.onStandardCallback(context, intent);
    }
}
