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
    interface HostEvents {
        void onPresentationStarted(Activity activity);

        void onSplashBound(View root, long countdownMs);

        void onShow(View view);

        void onClick(View view);

        void onSplashSkipped();

        void onSplashTimeOver();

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

    /** What the core is told about the splash's load. */
    final class LoadFacts extends ProviderRewardLoadFacts {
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
