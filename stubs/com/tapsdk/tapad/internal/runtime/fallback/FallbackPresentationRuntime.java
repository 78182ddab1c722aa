// Stand-in for the native core's fallback presentation state machine (the Rust library is not part
// of this program). It keeps one session per (instance, surface) and answers each call from its
// input with an effect batch that FallbackPresentationController applies.
package com.tapsdk.tapad.internal.runtime.fallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request spec is UTF-8 JSON: {@code {"closeDelayMs": int >= 0, "watchdogMs": int > 0}}.
 * States: 0 idle, 1 presenting, 2 terminal. Effects: 1 arm the watchdog (ms), 2 render (close
 * delay ms), 3 terminal (the stable code of FallbackPresentationController.TerminalReason).
 */
public final class FallbackPresentationRuntime {

    static final int STATE_PRESENTING = 1;
    static final int STATE_TERMINAL = 2;
    static final int EFFECT_WATCHDOG = 1;
    static final int EFFECT_RENDER = 2;
    static final int EFFECT_TERMINAL = 3;

    private static final Map<Long, Session> SESSIONS = new HashMap<>();

    private FallbackPresentationRuntime() {
    }

    public static final class DispatchException extends Exception {
        public DispatchException(String message) {
            super(message);
        }
    }

    public static final class Effect {
        public final int opcode;
        public final int value;

        public Effect(int opcode, int value) {
            this.opcode = opcode;
            this.value = value;
        }
    }

    public static final class EffectBatch {
        public final int state;
        public final List<Effect> effects;

        public EffectBatch(int state, List<Effect> effects) {
            this.state = state;
            this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
        }
    }

    private static final class Session {
        final int closeDelayMs;
        boolean ended;

        Session(int closeDelayMs) {
            this.closeDelayMs = closeDelayMs;
        }
    }

    /** A start answer is either presenting with a render effect, or terminal with a reason. */
    public static boolean validStartBatch(EffectBatch batch) {
        if (batch == null) {
            return false;
        }
        int wanted = batch.state == STATE_PRESENTING ? EFFECT_RENDER
                : batch.state == STATE_TERMINAL ? EFFECT_TERMINAL : -1;
        for (Effect effect : batch.effects) {
            if (effect.opcode == wanted) {
                return true;
            }
        }
        return false;
    }

    public static synchronized EffectBatch start(int instanceId, int surfaceId, long unixTimeMillis,
                                                 byte[] requestSpec) throws DispatchException {
        long key = key(instanceId, surfaceId);
        if (SESSIONS.containsKey(key)) {
            throw new DispatchException("session already started: " + instanceId + "/" + surfaceId);
        }
        int closeDelayMs;
        int watchdogMs;
        try {
            JSONObject spec = new JSONObject(new String(requestSpec, StandardCharsets.UTF_8));
            closeDelayMs = spec.getInt("closeDelayMs");
            watchdogMs = spec.getInt("watchdogMs");
        } catch (JSONException | RuntimeException e) {
            closeDelayMs = -1;
            watchdogMs = -1;
        }
        if (closeDelayMs < 0 || watchdogMs <= 0) {
            Session invalid = new Session(0);
            invalid.ended = true;
            SESSIONS.put(key, invalid);
            return terminal(FallbackPresentationController.TerminalReason.INVALID_SPEC);
        }
        SESSIONS.put(key, new Session(closeDelayMs));
        List<Effect> effects = new ArrayList<>();
        effects.add(new Effect(EFFECT_WATCHDOG, watchdogMs));
        effects.add(new Effect(EFFECT_RENDER, closeDelayMs));
        return new EffectBatch(STATE_PRESENTING, effects);
    }

    /** A close before the close delay has passed is not taken: the page stays. */
    public static synchronized EffectBatch close(int instanceId, int surfaceId, int elapsedMillis)
            throws DispatchException {
        Session session = live(instanceId, surfaceId);
        if (elapsedMillis < session.closeDelayMs) {
            return new EffectBatch(STATE_PRESENTING, Collections.<Effect>emptyList());
        }
        session.ended = true;
        return terminal(FallbackPresentationController.TerminalReason.CLOSED);
    }

    public static synchronized EffectBatch watchdog(int instanceId, int surfaceId) throws DispatchException {
        live(instanceId, surfaceId).ended = true;
        return terminal(FallbackPresentationController.TerminalReason.WATCHDOG);
    }

    public static synchronized EffectBatch rendererFailed(int instanceId, int surfaceId) throws DispatchException {
        live(instanceId, surfaceId).ended = true;
        return terminal(FallbackPresentationController.TerminalReason.RENDERER_FAILED);
    }

    /** Releases the session; a live one ends as destroyed. */
    public static synchronized EffectBatch destroy(int instanceId, int surfaceId) throws DispatchException {
        Session session = SESSIONS.remove(key(instanceId, surfaceId));
        if (session == null) {
            throw new DispatchException("unknown session: " + instanceId + "/" + surfaceId);
        }
        if (session.ended) {
            return new EffectBatch(STATE_TERMINAL, Collections.<Effect>emptyList());
        }
        return terminal(FallbackPresentationController.TerminalReason.DESTROYED);
    }

    private static Session live(int instanceId, int surfaceId) throws DispatchException {
        Session session = SESSIONS.get(key(instanceId, surfaceId));
        if (session == null || session.ended) {
            throw new DispatchException("no live session: " + instanceId + "/" + surfaceId);
        }
        return session;
    }

    private static EffectBatch terminal(FallbackPresentationController.TerminalReason reason) {
        return new EffectBatch(STATE_TERMINAL,
                Collections.singletonList(new Effect(EFFECT_TERMINAL, reason.getStableCode())));
    }

    private static long key(int instanceId, int surfaceId) {
        return ((long) instanceId << 32) | (surfaceId & 0xffffffffL);
    }
}
