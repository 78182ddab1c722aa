/*
 * Declares the callbacks through which the core builds an inline Splash surface. The core asks for
 * a root, binds content, a skip view and touchable views to it, may replace those views later, and
 * reports a failed bind or a lost core.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * What the core asks of the host of an inline Splash surface.
 */
public interface SplashProviderHost {
    FrameLayout createSplashRoot(Context bindContext);

    /**
     * Here the touchable views arrive as one flat list.
     */
    void bindSplashSurface(Context bindContext, FrameLayout content, View skipView, List<View> clickables,
                           ProviderAttributionSlots slots);

    /**
     * Here the touchable views arrive split into click, creative and direct-download lists.
     */
    void bindSplashSurface(Context bindContext, FrameLayout content, View skipView, ProviderInteractionViews views,
                           ProviderAttributionSlots slots);

    boolean updateSplashInteractionViews(ProviderInteractionViews views);

    void onSplashSurfaceBindFailed(String reason);

    void onSplashCoreUnavailable();
}
