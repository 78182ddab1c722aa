package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * An interstitial whose views the core lays out on its fullscreen surface.
 */
public interface AdapterInterstitialSession extends AdapterSession {
    FrameLayout createInterstitialRoot(Activity activity);

    /** Draws the ad into creativeRoot and listens on the interaction views. */
    void bindInterstitial(Activity activity, FrameLayout root, ViewGroup creativeRoot, ProviderInteractionViews views,
                          ProviderAttributionSlots slots);

    boolean updateInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews);
}
