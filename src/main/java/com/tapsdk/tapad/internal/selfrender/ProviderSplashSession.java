/*
 * Declares what ProviderSplashPresenter calls on a splash ad's provider side: create a root, bind
 * it with a skip view, views, slots and a sink, update interaction views, run a motion action,
 * then release. HostEvents adds bound, skipped and time-over reports.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * A splash ad's provider side, as ProviderSplashPresenter drives it.
 */
public interface ProviderSplashSession {

    /** What ProviderSplashPresenter reports about the splash. */
    interface HostEvents extends ProviderHostEvents {
        /**
         * countdownMs is in milliseconds, passed with the root the splash bound to.
         */
        void onSplashBound(View root, long countdownMs);

        void onSplashSkipped();

        void onSplashTimeOver();
    }

    /** What the core is told about the splash's load. */
    final class LoadFacts extends ProviderRewardLoadFacts {
        /**
         * Adds nothing to the parent, which gets both ids unchanged; it only gives splash load
         * reports their own type.
         */
        public LoadFacts(String requestId, String trackId) {
            super(requestId, trackId);
        }
    }

    byte[] normalizedSplashCreative();

    FrameLayout createSplashRoot(Context context);

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                         List<View> directDownloadViews);

    void bindSplash(Activity activity, FrameLayout content, View skipView, ProviderInteractionViews views,
                    ProviderAttributionSlots slots, ProviderEventSink sink);

    void performSplashMotionAction(View view, int trigger);

    void releaseSplashProvider();
}
