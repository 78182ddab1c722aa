package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Admits one fullscreen show at a time: a valid ad on a live Activity gets the fullscreen slot
 * until it is destroyed; a second show, of it or of another ad, is refused meanwhile.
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
        if (showing != null && !showing.isCandidateDestroyed()) {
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
