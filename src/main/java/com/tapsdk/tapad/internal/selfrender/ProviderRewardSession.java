/*
 * Declares what a presenter calls on the provider half of a core-rendered rewarded ad. It creates
 * a root FrameLayout, binds it with views, attribution slots and an event sink, later swaps
 * interaction or creative views, mutes video and releases the provider. HostEvents adds a reward
 * report to the shared host events.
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
 * A core-rendered rewarded ad's provider side, as the presenter drives it.
 */
public interface ProviderRewardSession {

    /** What the presenters report about a rewarded ad. */
    interface HostEvents extends ProviderHostEvents {
        /**
         * One call carries both outcomes: the verified flag, amount and name sit next to an error
         * code and message, plus a source string.
         */
        void onRewardVerified(boolean rewardVerified, int rewardAmount, String rewardName, int errorCode,
                              String errorMessage, String rewardSource);
    }

    FrameLayout createRewardRoot(Activity activity);

    void bindReward(Activity activity, FrameLayout root, ViewGroup attachedView, List<View> clickViews,
                    ProviderAttributionSlots slots, ProviderEventSink sink);

    /**
     * Same as the list overload, except the views come as one ProviderInteractionViews value.
     */
    void bindReward(Activity activity, FrameLayout root, ViewGroup attachedView, ProviderInteractionViews views,
                    ProviderAttributionSlots slots, ProviderEventSink sink);

    boolean updateRewardInteractionViews(List<View> clickViews, List<View> creativeViews,
                                         List<View> directDownloadViews);

    boolean updateRewardCreativeViews(List<View> creativeViews);

    void setRewardVideoMuted(boolean muted);

    byte[] normalizedRewardCreative();

    void onProviderViewAcquired(View view);

    void releaseRewardProvider();
}
