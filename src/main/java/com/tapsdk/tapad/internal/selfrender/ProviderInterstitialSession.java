/*
 * Declares the interstitial's provider side. It supplies the normalized creative and load facts
 * for the core, builds and binds the fullscreen root, replaces interaction views, and releases the
 * provider at the end. Provider events from the bound surface go to the ProviderEventSink given at
 * bind time.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * An interstitial's provider side, as ProviderInterstitialPresenter drives it.
 */
public interface ProviderInterstitialSession {

    /** What ProviderInterstitialPresenter reports about the interstitial. */
    interface HostEvents extends ProviderHostEvents {
    }

    /** What the core is told about the interstitial's load. */
    final class LoadFacts extends ProviderRewardLoadFacts {
        /**
         * Carries the same request and track ids as reward load facts and serializes to the same
         * JSON.
         */
        public LoadFacts(String requestId, String trackId) {
            super(requestId, trackId);
        }
    }

    /**
     * The creative bytes handed to the core's load call.
     */
    byte[] normalizedInterstitialCreative();

    FrameLayout createInterstitialRoot(Activity activity);

    /**
     * The sink receives the provider's events, such as clicks, for as long as the surface is
     * bound.
     */
    void bindInterstitial(Activity activity, FrameLayout root, ViewGroup creativeRoot, ProviderInteractionViews views,
                          ProviderAttributionSlots slots, ProviderEventSink sink);

    /**
     * The three lists follow the click, creative and direct-download split of
     * ProviderInteractionViews.
     */
    boolean updateInterstitialInteractionViews(List<View> clickViews, List<View> creativeViews,
                                               List<View> directDownloadViews);

    LoadFacts interstitialLoadFacts();

    void releaseInterstitialProvider();
}
