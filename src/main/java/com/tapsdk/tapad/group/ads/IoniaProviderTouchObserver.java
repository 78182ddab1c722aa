/*
 * Holds one process-wide set of candidates under watch: begin adds, end removes and isObserving
 * tests, each synchronized on the single instance.
 */
package com.tapsdk.tapad.group.ads;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The ads whose provider surface is being watched for touches that Ionia attribution counts.
 */
final class IoniaProviderTouchObserver {

    private static final IoniaProviderTouchObserver INSTANCE = new IoniaProviderTouchObserver();

    /**
     * Weakly keyed, so a candidate that is collected without a matching end call leaves the set by
     * itself.
     */
    private final Set<AdapterAdCandidate<?>> observed = Collections.newSetFromMap(new WeakHashMap<>());

    static IoniaProviderTouchObserver get() {
        return INSTANCE;
    }

    synchronized void begin(AdapterAdCandidate<?> candidate) {
        observed.add(candidate);
    }

    synchronized void end(AdapterAdCandidate<?> candidate) {
        observed.remove(candidate);
    }

    synchronized boolean isObserving(AdapterAdCandidate<?> candidate) {
        return observed.contains(candidate);
    }
}
