/*
 * Public wrapper for a loaded interstitial. create wraps the network's session in a
 * MediationInterstitialSession, records the win for the request and network, and wraps that
 * candidate. setInteractionListener and show forward to the candidate.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;

/**
 * A loaded interstitial ad.
 */
public final class DirichletInterstitialAd extends LoadedAd<MediationInterstitialSession> {

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    private DirichletInterstitialAd(MediationInterstitialSession candidate) {
        super(candidate);
    }

    /** Wraps a network's interstitial session that won the load for the request. */
    public static DirichletInterstitialAd create(AdapterInterstitialSession session, String requestId,
                                                 AdNetworkType network) {
        MediationInterstitialSession candidate = new MediationInterstitialSession(session);
        // won runs before the ad is returned, so the request id and network are set before the app
        // can show it.
        candidate.won(requestId, network);
        return new DirichletInterstitialAd(candidate);
    }

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        candidate.setInteractionListener(listener);
    }

    public void show(Activity activity) {
        candidate.show(activity);
    }
}
