package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.AdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Inline roots that the core may draw into, by token. Tokens start at 1 and are not reused.
 */
public final class InlineAdSurfaceHost {

    private static final Map<Integer, FrameLayout> ROOTS = new HashMap<>();
    private static int nextToken = 1;

    private InlineAdSurfaceHost() {
    }

    public static synchronized int register(FrameLayout root, AdType type) {
        if (root == null || type == null) {
            return -1;
        }
        int token = nextToken++;
        ROOTS.put(token, root);
        return token;
    }

    /** The root registered under the token, or null once it was released or taken over. */
    public static synchronized FrameLayout root(int token) {
        return ROOTS.get(token);
    }

    /** Ends the core's hold on the root and clears what the core drew, so a fallback can draw. */
    public static FrameLayout takeOverForFallback(int token) {
        FrameLayout root;
        synchronized (InlineAdSurfaceHost.class) {
            root = ROOTS.remove(token);
        }
        if (root != null) {
            root.removeAllViews();
        }
        return root;
    }

    public static synchronized void release(int token) {
        ROOTS.remove(token);
    }
}
