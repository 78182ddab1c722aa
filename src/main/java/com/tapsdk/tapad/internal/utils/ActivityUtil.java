/*
 * Finds the Activity behind a context by walking ContextWrapper base contexts, and tells whether
 * an Activity is gone.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityUtil {

    private ActivityUtil() {
    }

    /** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
    public static Activity getActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            // A wrapper whose base is itself would loop forever; returning null ends the walk.
            if (base == current) {
                return null;
            }
            current = base;
        }
        // Also reached for a null context or a chain that ends in a non-wrapper.
        return null;
    }

    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
