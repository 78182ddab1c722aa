/*
 * Callback interface through which an adapter session reports what happens to its ad: display and
 * clicks, rendering, reward verification, video playback and the offered app's download. Each
 * method has an empty default body, so an implementation overrides only the events it handles and
 * the others are dropped.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

/**
 * Receives what happens to a provider's ad. A sink handles the events it needs; the rest do
 * nothing.
 */
public interface AdapterEventSink {
    default void onShow(View view) { }

    default void onClick(View view) { }

    default void onCreativeClick(View view) { }

    default void onClose() { }

    default void onRenderSuccess(View view, float width, float height) { }

    default void onRenderFailure(View view, int errorCode, String errorMessage) { }

    /**
     * Reward result with the source of the reward; AdapterAdCandidate sends the shorter variant
     * below into this one.
     */
    default void onRewardVerified(boolean rewardVerified, int rewardAmount, String rewardName,
                                  int errorCode, String errorMessage, String rewardSource) { }

    /**
     * Variant without a reward source; AdapterAdCandidate forwards it to onRewardVerified with an
     * empty source.
     */
    default void onRewardVerify(boolean rewardVerified, int rewardAmount, String rewardName,
                                int errorCode, String errorMessage) { }

    default void onVideoStart() { }

    default void onVideoPause() { }

    default void onVideoResume() { }

    default void onVideoPrepared() { }

    default void onVideoComplete(long duration) { }

    default void onVideoFailure(int errorCode, String errorMessage) { }

    default void onDownloadStart(long totalBytes, String fileName, String appName) { }

    /**
     * Only progress carries a download id; pause and failure carry a percent instead.
     */
    default void onDownloadProgress(long downloadId, long totalBytes, long currBytes, String fileName, String appName) { }

    default void onDownloadPause(long totalBytes, long currBytes, long percent, String fileName, String appName) { }

    default void onDownloadComplete(long totalBytes, long currBytes, String fileName, String appName) { }

    default void onDownloadFailure(long totalBytes, long currBytes, long percent, String fileName, String appName,
                                   int status, String errorMessage) { }

    default void onInstalled(long totalBytes, String fileName, String appName) { }

    default void onDownloadWindowConfirm() { }
}
