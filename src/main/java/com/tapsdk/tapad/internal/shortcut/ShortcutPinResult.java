/*
 * Holds one immutable pin outcome: the shortcut id, a status, the source, whether the shortcut was
 * seen pinned, and a message. ShortcutPinManager builds its failures with source REQUEST and
 * pinned false.
 */
package com.tapsdk.tapad.internal.shortcut;

public final class ShortcutPinResult {

    private final String shortcutId;
    private final ShortcutPinStatus status;
    private final ShortcutPinSource source;
    private final boolean pinned;
    private final String message;

    public ShortcutPinResult(String shortcutId, ShortcutPinStatus status, ShortcutPinSource source,
                             boolean pinned, String message) {
        this.shortcutId = shortcutId;
        this.status = status;
        this.source = source;
        this.pinned = pinned;
        // For a failure this is free text, such as the exception string when asking the launcher
        // threw.
        this.message = message;
    }

    public String getShortcutId() {
        return shortcutId;
    }

    public ShortcutPinStatus getStatus() {
        return status;
    }

    public ShortcutPinSource getSource() {
        return source;
    }

    /** Whether the launcher's pinned shortcuts showed the shortcut when the result was made. */
    public boolean isPinned() {
        return pinned;
    }

    public String getMessage() {
        return message;
    }
}
