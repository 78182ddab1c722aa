package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import java.util.List;

/**
 * A device motion (a shake) that the core turned into a click on the ad.
 */
public final class ProviderMotionAction {

    private ProviderMotionAction() {
    }

    /**
     * Clicks the primary action view, or the first candidate when there is none. A trigger of 0 or
     * less does nothing.
     */
    public static boolean performShake(int trigger, View primaryActionView, List<View> candidates) {
        if (trigger <= 0) {
            return false;
        }
        View target = primaryActionView;
        if (target == null && candidates != null && !candidates.isEmpty()) {
            target = candidates.get(0);
        }
        return target != null && target.performClick();
    }
}
