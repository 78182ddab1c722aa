/*
 * Declares the callbacks through which the core builds a fullscreen surface. The core asks for a
 * root, binds the provider's views into it, may later replace action or interaction views, and
 * reports a failed bind or a lost core. ProviderRewardPresenter is one implementation.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * What the core asks of the host of a fullscreen surface.
 */
public interface FullscreenProviderHost {
    FrameLayout createFullscreenRoot(Activity activity);

    /**
     * Takes the actionable views as one flat list. ProviderRewardPresenter wraps that list as
     * creative views and forwards it to the overload below.
     */
    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot, View callbackView,
                               List<View> dynamicActionViews, ProviderAttributionSlots expectedSlots);

    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup creativeRoot, View callbackView,
                               ProviderInteractionViews interactionViews, ProviderAttributionSlots expectedSlots);

    /**
     * In ProviderRewardPresenter both update methods return the session's answer on whether the
     * new views were taken.
     */
    boolean updateFullscreenActionViews(List<View> dynamicActionViews);

    boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews);

    /**
     * The reason text comes from the core; an implementation may pass it on as a bind-failed
     * event.
     */
    void onFullscreenSurfaceBindFailed(String reason);

    void onFullscreenCoreUnavailable();
}
