/*
 * Gives the app a loaded native feed ad whose every call forwards to one
 * MediationNativeFeedSession candidate held by LoadedAd. The static create method is the only way
 * to build one. It wraps the network's session in a candidate and marks that candidate as the
 * winner for the request and network before wrapping it, so LoadedAd's constructor links an
 * already won candidate back to this ad. Getters expose the creative's parts for the app's own
 * layout. registerViewForInteraction hands the app's views and listener to the candidate, and the
 * download methods steer a download the candidate runs.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.List;

/**
 * A loaded native feed ad: the app lays out its parts and registers its views for interaction.
 */
public final class DirichletNativeFeedAd extends LoadedAd<MediationNativeFeedSession> {

    public interface AdInteractionListener {
        void onAdShow(DirichletNativeFeedAd ad);

        void onAdClick(View view, DirichletNativeFeedAd ad);

        /** A download asks for confirmation: the app calls confirmDownload or cancelDownload. */
        void onDownloadWindowConfirm(DirichletNativeFeedAd ad);
    }

    public interface VideoAdListener {
        void onVideoPrepared(DirichletNativeFeedAd ad);

        void onVideoStart(DirichletNativeFeedAd ad);

        void onVideoPause(DirichletNativeFeedAd ad);

        void onVideoError(DirichletNativeFeedAd ad, int code, String message);
    }

    /**
     * Private, so instances come only from create, and every candidate held here has been marked
     * as won.
     */
    private DirichletNativeFeedAd(MediationNativeFeedSession candidate) {
        super(candidate);
    }

    /** Wraps a network's native feed session that won the load for the request. */
    public static DirichletNativeFeedAd create(AdapterNativeFeedSession session, String requestId, AdNetworkType network) {
        MediationNativeFeedSession candidate = new MediationNativeFeedSession(session);
        // The win is recorded before wrapping, so it comes before the setOuterAd call that
        // LoadedAd's constructor makes on the candidate.
        candidate.won(requestId, network);
        return new DirichletNativeFeedAd(candidate);
    }

    public String getTitle() { return candidate.getTitle(); }

    public String getDescription() { return candidate.getDescription(); }

    public String getIconUrl() { return candidate.getIconUrl(); }

    public List<ImageInfo> getImageInfoList() { return candidate.getImageInfoList(); }

    public int getImageMode() { return candidate.getImageMode(); }

    public int getInteractionType() { return candidate.getInteractionType(); }

    public float getScore() { return candidate.getScore(); }

    public long getApkSizeBytes() { return candidate.getApkSizeBytes(); }

    public ComplianceInfo getComplianceInfo() { return candidate.getComplianceInfo(); }

    public View getAdView() { return candidate.getAdView(); }

    public void registerViewForInteraction(Activity activity, DirichletAdNativeContainer container,
                                           List<View> clickViews, List<View> creativeViews,
                                           AdInteractionListener listener) {
        // Passes the container, the clickable and creative view lists and the listener straight to
        // the candidate; this class keeps none of them.
        candidate.registerViewForInteraction(activity, container, clickViews, creativeViews, listener);
    }

    public void setDownloadListener(DirichletAppDownloadListener listener) { candidate.setDownloadListener(listener); }

    public void setVideoAdListener(VideoAdListener listener) { candidate.setVideoAdListener(listener); }

    public void setLogoLayoutParams(FrameLayout.LayoutParams params) { candidate.setLogoLayoutParams(params); }

    /** Whether the app shows its own download confirmation instead of the SDK's. */
    public void setIsSelfDoubleWindow(boolean selfDoubleWindow) { candidate.setIsSelfDoubleWindow(selfDoubleWindow); }

    /**
     * These four download controls forward to the candidate without checks of their own.
     */
    public void confirmDownload() { candidate.confirmDownload(); }

    public void cancelDownload() { candidate.cancelDownload(); }

    public void pauseDownload() { candidate.pauseDownload(); }

    public void resumeDownload() { candidate.resumeDownload(); }
}
