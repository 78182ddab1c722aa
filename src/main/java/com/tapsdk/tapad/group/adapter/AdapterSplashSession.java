package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * A splash ad whose views the core lays out in the app's container.
 */
public interface AdapterSplashSession extends AdapterSession {
    FrameLayout createSplashRoot(Context context);

    /** Draws the ad into content and listens on the interaction views. */
    void bindSplash(Activity activity, FrameLayout content, View skipView, ProviderInteractionViews views,
                    ProviderAttributionSlots slots);

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                         List<View> directDownloadViews);
}
