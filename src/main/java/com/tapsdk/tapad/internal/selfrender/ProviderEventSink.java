package com.tapsdk.tapad.internal.selfrender;

/**
 * Takes the provider's events for the core.
 */
public interface ProviderEventSink {
    void accept(ProviderEvent event);
}
