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
    interface HostEvents {
        void onPresentationStarted(Activity activity);

        void onShow(View view);

        void onClick(View view);

        void onClose();

        void onRenderFailure(View view, int errorCode, String errorMessage);

        void onVideoPrepared();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoComplete(long duration);

        void onDownloadStart(long appSize, String appName, String fileName);

        void onDownloadPause(long appSize, long totalBytes, long currentBytes, String appName, String fileName);

        void onDownloadComplete(long appSize, long totalBytes, String appName, String fileName);

        void onDownloadFailure(long appSize, long totalBytes, long currentBytes, String appName, String fileName,
                               int code, String message);

        void onInstalled(long appSize, String appName, String fileName);
    }

    /** What the core is told about the interstitial's load. */
    final class LoadFacts extends ProviderRewardLoadFacts {
        public LoadFacts(String requestId, String trackId) {
            super(requestId, trackId);
        }
    }

    byte[] normalizedInterstitialCreative();

    FrameLayout createInterstitialRoot(Activity activity);

    void bindInterstitial(Activity activity, FrameLayout root, ViewGroup creativeRoot, ProviderInteractionViews views,
                          ProviderAttributionSlots slots, ProviderEventSink sink);

    boolean updateInterstitialInteractionViews(List<View> clickViews, List<View> creativeViews,
                                               List<View> directDownloadViews);

    LoadFacts interstitialLoadFacts();

    void releaseInterstitialProvider();
}
