package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.Map;

/**
 * A loaded rewarded video ad.
 */
public final class DirichletRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
    }

    private final MediationRewardSession candidate;

    private DirichletRewardVideoAd(MediationRewardSession candidate) {
        this.candidate = candidate;
        candidate.setOuterAd(this);
    }

    /** Wraps a network's reward session that won the load for the request. */
    public static DirichletRewardVideoAd create(AdapterRewardSession session, String requestId, AdNetworkType network) {
        MediationRewardSession candidate = new MediationRewardSession(session);
        candidate.won(requestId, network);
        return new DirichletRewardVideoAd(candidate);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        candidate.setRewardAdInteractionListener(listener);
    }

    public void showRewardVideoAd(Activity activity) {
        candidate.showRewardVideoAd(activity);
    }

    public boolean isValid() {
        return candidate.isValid();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return candidate.getDirichletExtraInfo();
    }

    public void destroy() {
        candidate.destroy();
    }
}
