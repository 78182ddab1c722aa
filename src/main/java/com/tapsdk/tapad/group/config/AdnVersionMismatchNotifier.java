/*
 * Builds one message naming the network and both SDK versions, logs it as a warning, and also
 * shows it as a long toast when asked.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

/**
 * Warns that a network's SDK in the app is not the version its adapter was built against.
 */
final class AdnVersionMismatchNotifier {

    private static final String TAG = "AdnVersionMismatch";

    private AdnVersionMismatchNotifier() {
    }

    static void notify(Context context, AdNetworkType networkType, String pinnedVersion, String actualVersion,
                       boolean showToast) {
        // For example, pinned 6.0 and actual 6.2 give "<name> SDK 6.2 differs from the adapter's
        // 6.0".
        String message = networkType.getName() + " SDK " + actualVersion + " differs from the adapter's "
                + pinnedVersion;
        Log.w(TAG, message);
        if (showToast) {
            // The toast is posted through runOnMain with the same message text that was logged.
            AsyncExecutor.runOnMain(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
}
