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

    public void destroy() {
        candidate.destroy();
    }
}
