package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A rewarded ad whose views the core lays out on its own fullscreen surface.
 */
public interface AdapterNativeRewardSession extends AdapterRewardSession {
    FrameLayout createActivityRoot(Activity activity);

    /** Draws the ad into the binding's attached view and listens on its click views. */
    void bind(Activity activity, AdapterNativeFullscreenBinding binding);

    boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews,
                                             List<View> directDownloadViews);

    boolean updateFullscreenCreativeViews(List<View> creativeViews);

    boolean supportsVideoMuteControl();

    void setVideoMuted(boolean muted);
}
