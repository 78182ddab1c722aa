package com.tapsdk.tapad.internal;

/**
 * A presentation that Ionia attribution can correlate provider touches with.
 */
public interface IoniaPlaybackSource {
    String ioniaTriggerCorrelationId();

    String ioniaWindowKey();
}
