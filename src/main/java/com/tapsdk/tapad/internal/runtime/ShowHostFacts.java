package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the core is told about the surface it is asked to present on. The core refuses to present
 * on a surface that can't be seen, with {@link #ADMISSION_REJECTED}.
 */
public final class ShowHostFacts {

    public static final int ADMISSION_REJECTED = -403;

    private ShowHostFacts() {
    }

    public static boolean isAdmissionRejection(int result) {
        return result == ADMISSION_REJECTED;
    }

    public static String forInline(FrameLayout root) {
        return facts(root != null && root.isAttachedToWindow() && root.isShown(), "inline", false);
    }

    public static String forFullscreen(Activity activity, boolean providerSurface) {
        return facts(activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.getWindow() != null, "fullscreen", providerSurface);
    }

    private static String facts(boolean visible, String surface, boolean providerSurface) {
        try {
            return new JSONObject().put("surface", surface).put("visible", visible)
                    .put("provider_surface", providerSurface).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
