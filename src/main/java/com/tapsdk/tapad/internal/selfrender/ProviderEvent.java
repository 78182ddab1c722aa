package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One provider event for the core. Kinds: 1 bound, 2 bind failed, 3 shown, 4 clicked, 5 closed,
 * 6 video started, 7 video completed, 13 event queue overflow.
 */
public final class ProviderEvent {

    public final int kind;
    public final View sourceView;
    public final int callback;
    public final int code;
    public final String message;

    private ProviderEvent(int kind, View sourceView, int callback, int code, String message) {
        this.kind = kind;
        this.sourceView = sourceView;
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    public static ProviderEvent simple(int kind) {
        return of(kind, null);
    }

    public static ProviderEvent of(int kind, View sourceView) {
        return new ProviderEvent(kind, sourceView, 0, 0, "");
    }

    public static ProviderEvent failed(int kind, int code, String message) {
        return new ProviderEvent(kind, null, 0, code, message == null ? "" : message);
    }

    /** A click, tagged with the callback the touched view resolves to. */
    public static ProviderEvent clicked(View sourceView, int callback) {
        return new ProviderEvent(4, sourceView, callback, 0, "");
    }

    public String toJson() {
        try {
            return new JSONObject().put("kind", kind).put("callback", callback).put("code", code)
                    .put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
