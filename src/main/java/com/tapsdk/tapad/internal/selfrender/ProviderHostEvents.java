/*
 * Lists what a presenter reports to its host about an ad's life: presentation start, show, click,
 * close, render failure, and the video and download milestones. ProviderRewardPresenter calls
 * these on the main thread.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;

/**
 * What a presenter reports about the ad it presents.
 */
public interface ProviderHostEvents {
    /**
     * ProviderRewardPresenter calls this with the Activity just before it asks the core to
     * present.
     */
    void onPresentationStarted(Activity activity);

    void onShow(View view);

    void onClick(View view);

    void onClose();

    /**
     * ProviderRewardPresenter passes a null view here and uses ErrorCodeEnum.LOAD_FAILED as the
     * code.
     */
    void onRenderFailure(View view, int errorCode, String errorMessage);

    void onVideoPrepared();

    void onVideoStart();

    void onVideoPause();

    void onVideoResume();

    /**
     * ProviderRewardPresenter passes the callback's "argument" value, or 0 when it is absent.
     */
    void onVideoComplete(long duration);

    void onDownloadStart(long appSize, String appName, String fileName);

    void onDownloadPause(long appSize, long totalBytes, long currentBytes, String appName, String fileName);

    void onDownloadComplete(long appSize, long totalBytes, String appName, String fileName);

    void onDownloadFailure(long appSize, long totalBytes, long currentBytes, String appName, String fileName,
                           int code, String message);

    void onInstalled(long appSize, String appName, String fileName);
}
