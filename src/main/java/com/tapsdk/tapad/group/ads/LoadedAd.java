package com.tapsdk.tapad.group.ads;

import java.util.Map;

/**
 * What every loaded public ad offers over its candidate.
 */
abstract class LoadedAd<C extends AdapterAdCandidate<?>> {

    final C candidate;

    LoadedAd(C candidate) {
        this.candidate = candidate;
        candidate.setOuterAd(this);
    }

    public boolean isValid() {
        return candidate.isValid();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return candidate.getDirichletExtraInfo();
    }

    /** The app's own bidding: this ad won, and pays the second price. */
    public void mediaWin(long secondPrice) {
        candidate.effects().mediaWin(candidate, secondPrice);
    }

    /** The app's own bidding: this ad lost to the winner, who bid the first price. */
    public void mediaLoss(long firstPrice, String reason, String winner) {
        candidate.effects().mediaLoss(candidate, firstPrice, reason, winner);
    }

    public void destroy() {
        candidate.destroy();
    }
}
