package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.JavascriptInterface;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;

import java.util.Set;

/**
 * The web creative's JavaScript interface. A message is accepted when it carries the session's
 * nonce and is an allowed event, or a "creative.action" with an allowed action; it then goes to the
 * listener and to the core. Anything else is rejected with a code and reason. After detach() the
 * bridge takes nothing.
 */
final class DirichletCreativeWebBridge {

    interface Listener {
        void onAccepted(JSONObject message);

        void onRejected(String code, String reason);
    }

    private final DirichletRuntime runtime;
    private final int instanceId;
    private final int surfaceId;
    private final JSONObject context;
    private final Set<String> allowedEvents;
    private final Set<String> allowedActions;
    private final Listener listener;
    private volatile boolean detached;

    DirichletCreativeWebBridge(DirichletRuntime runtime, int instanceId, int surfaceId, JSONObject context,
                               Set<String> allowedEvents, Set<String> allowedActions, Listener listener) {
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.context = context;
        this.allowedEvents = allowedEvents;
        this.allowedActions = allowedActions;
        this.listener = listener;
    }

    /** The page's context: its nonce, session, allowed events and actions. */
    @JavascriptInterface
    public String context() {
        return detached ? "{}" : context.toString();
    }

    @JavascriptInterface
    public void postMessage(String raw) {
        if (detached) return;
        JSONObject message;
        try {
            message = new JSONObject(raw);
        } catch (Exception e) {
            listener.onRejected("WEB_CREATIVE_MESSAGE_INVALID", "message is not a JSON object");
            return;
        }
        String type = message.optString("type");
        if (!context.optString("nonce").equals(message.optString("nonce"))) {
            listener.onRejected("WEB_CREATIVE_NONCE_MISMATCH", "message for another session: " + type);
        } else if ("creative.action".equals(type) && !allowedActions.contains(message.optString("action"))) {
            listener.onRejected("WEB_CREATIVE_ACTION_DENIED", "action not allowed: " + message.optString("action"));
        } else if (!"creative.action".equals(type) && !allowedEvents.contains(type)) {
            listener.onRejected("WEB_CREATIVE_EVENT_DENIED", "event not allowed: " + type);
        } else {
            listener.onAccepted(message);
            runtime.dispatchCreativeWebEvent(instanceId, surfaceId, message.toString());
        }
    }

    void detach() {
        detached = true;
    }
}
