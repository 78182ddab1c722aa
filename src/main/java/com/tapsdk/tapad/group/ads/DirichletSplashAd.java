package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

/**
 * A loaded splash ad, shown in a container of the app's.
 */
public final class DirichletSplashAd extends LoadedAd<MediationNativeSplashSession> {

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        /** The splash ended: skipped, timed out or closed. */
        void onAdClose();
    }

    private DirichletSplashAd(MediationNativeSplashSession candidate) {
        super(candidate);
    }

    /** Wraps a network's splash session that won the load for the request. */
    public static DirichletSplashAd create(AdapterSplashSession session, String requestId, AdNetworkType network) {
        MediationNativeSplashSession candidate = new MediationNativeSplashSession(session);
        candidate.won(requestId, network);
        return new DirichletSplashAd(candidate);
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        candidate.setSplashInteractionListener(listener);
    }

    public void show(ViewGroup container) {
        candidate.show(container);
    }
}
