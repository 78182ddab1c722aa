/*
 * Works out which callback code a click on a provider view reports. It walks from the clicked view
 * up through its parents looking for a non-negative Integer tag. If none is found, it reports the
 * complete-card code when the view or an ancestor is one of the provider click views, and the
 * default code otherwise. It also tests whether a code falls in the complete-template action
 * range.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/** Maps Provider-created complete-card interaction layers into Provider-wide complete template actions. */
final class ProviderClickCallbacks {
    /**
     * Complete-template actions span 10000 through 10255 inclusive, because base plus count is an
     * exclusive upper bound.
     */
    private static final int COMPLETE_TEMPLATE_ACTION_BASE = 10000;
    private static final int COMPLETE_TEMPLATE_ACTION_COUNT = 256;

    private ProviderClickCallbacks() {
    }

    /**
     * A tag found on the view or any ancestor wins even when the view is also a click view.
     * Negative or non-Integer tags are skipped and the walk goes on to the parent. A null
     * sourceView skips both walks and returns defaultCallback.
     */
    public static int resolve(View sourceView, ProviderInteractionViews views,
                              int completeCardCallback, int defaultCallback) {
        // Prefer the nearest tagged ancestor before falling back to the provider-wide click views.
        View current = sourceView;
        while (current != null) {
            Object tag = current.getTag(R.id.tapad_dirichlet_provider_action_callback_tag);
            if (tag instanceof Integer && ((Integer) tag) >= 0) {
                return (Integer) tag;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (belongsTo(sourceView, views == null ? null : views.getClickViews())) {
            return completeCardCallback;
        }
        return defaultCallback;
    }

    public static boolean isCompleteTemplateAction(int callback) {
        return callback >= COMPLETE_TEMPLATE_ACTION_BASE
                && callback < COMPLETE_TEMPLATE_ACTION_BASE + COMPLETE_TEMPLATE_ACTION_COUNT;
    }

    /**
     * Checks the view itself first, then each ancestor until the parent is no longer a View; a
     * null list never matches.
     */
    private static boolean belongsTo(View source, List<View> views) {
        View current = source;
        while (current != null) {
            if (views != null && views.contains(current)) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }
}
