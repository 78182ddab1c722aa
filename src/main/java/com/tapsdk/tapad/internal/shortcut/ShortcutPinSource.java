package com.tapsdk.tapad.internal.shortcut;

/**
 * Where a pin result came from.
 */
public enum ShortcutPinSource {
    STANDARD_CALLBACK,
    PINNED_SHORTCUTS_QUERY,
    TIMEOUT,
    /** The request itself, when the launcher could not take it. */
    REQUEST
}
