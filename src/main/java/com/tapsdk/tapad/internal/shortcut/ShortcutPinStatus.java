package com.tapsdk.tapad.internal.shortcut;

public enum ShortcutPinStatus {
    SUCCESS,
    CANCELLED_OR_TIMEOUT,
    /** The launcher does not support pinning shortcuts. */
    UNSUPPORTED,
    /** The launcher refused the request, or asking it threw. */
    FAILED
}
