package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * Receives the core's callbacks for one ad instance, on the main thread.
 */
public interface AdCallbackListener {
    void onCallback(String event, String payload);
}
