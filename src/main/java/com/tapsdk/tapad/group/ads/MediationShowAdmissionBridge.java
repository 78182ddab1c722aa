package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Admits one fullscreen ad at a time: a valid ad on a live Activity gets the fullscreen slot
 * until it is destroyed.
 */
final class MediationShowAdmissionBridge {

    private static WeakReference<AdapterAdCandidate<?>> current = new WeakReference<>(null);

    private MediationShowAdmissionBridge() {
    }

    /** @param format 1 reward, 2 interstitial */
    static synchronized boolean claimFullscreen(AdapterAdCandidate<?> candidate, int format, Activity activity,
                                                boolean valid) {
        if (!valid || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        AdapterAdCandidate<?> showing = current.get();
        if (showing != null && showing != candidate && !showing.isCandidateDestroyed()) {
            return false;
        }
        current = new WeakReference<>(candidate);
        return true;
    }

    static synchronized void release(AdapterAdCandidate<?> candidate) {
        if (current.get() == candidate) {
            current = new WeakReference<>(null);
        }
    }
}
