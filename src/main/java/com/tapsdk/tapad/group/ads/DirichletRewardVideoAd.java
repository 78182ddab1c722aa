package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

/**
 * A loaded rewarded video ad.
 */
public final class DirichletRewardVideoAd extends LoadedAd<MediationRewardSession> {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
    }

    private DirichletRewardVideoAd(MediationRewardSession candidate) {
        super(candidate);
    }

    /** Wraps a network's reward session that won the load for the request. */
    public static DirichletRewardVideoAd create(AdapterRewardSession session, String requestId, AdNetworkType network) {
        MediationRewardSession candidate = new MediationRewardSession(session);
        candidate.won(requestId, network);
        // The core keeps the reward's creative under its track id, as its exit guard counts it.
        MediationRuntimeCoreBridge.normalizeProviderCreative("reward", candidate.getTrackId(), session, 0L);
        return new DirichletRewardVideoAd(candidate);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        candidate.setRewardAdInteractionListener(listener);
    }

    public void showRewardVideoAd(Activity activity) {
        candidate.showRewardVideoAd(activity);
    }
}
