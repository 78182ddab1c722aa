package com.tapsdk.tapad.internal.shortcut;

public final class ShortcutPinOptions {

    private final long timeoutMillis;

    /**
     * @param timeoutMillis how long to wait for the launcher's callback before the pinned
     *                      shortcuts decide the result
     */
    public ShortcutPinOptions(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
