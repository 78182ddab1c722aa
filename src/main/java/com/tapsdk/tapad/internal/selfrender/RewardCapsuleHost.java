/*
 * Keeps one Capsule per session id in a singleton map. start binds a session to a live Activity
 * and registers for lifecycle callbacks. render then lazily adds a clickable label and sets its
 * text. stop unregisters and detaches the label, and close reads whether the Activity is still
 * alive, stops, then reports. Each public call hands its work to runOnMain, so the map is only
 * touched on the main thread.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the reward capsule of an exit guard over the provider's Activity in this process: a small
 * label with the core's text, which the player can tap. It reports the Activity's pause and resume,
 * and the outcome of a close the core asks for. Every call runs on the main thread.
 */
public final class RewardCapsuleHost {

    /**
     * Every callback receives the same HostEvent, made once when the capsule attached, so its
     * fields stay fixed for the session.
     */
    public interface Callback {
        void onHostAttached(HostEvent event);

        void onHostClick(HostEvent event);

        void onHostResumed(HostEvent event);

        void onHostPaused(HostEvent event);

        void onCloseResult(HostEvent event, boolean accepted, String reason);
    }

    /** Where the capsule is shown. */
    public static final class HostEvent {
        public final int processId;
        public final String processName;
        public final String activityName;

        HostEvent(Activity activity) {
            processId = Process.myPid();
            // Application.getProcessName exists only from API 28 (P); older devices report an
            // empty name.
            processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : "";
            // getComponentName is checked for null first, so the name falls back to empty instead
            // of throwing.
            activityName = activity.getComponentName() == null ? "" : activity.getComponentName().getClassName();
        }
    }

    private static final RewardCapsuleHost INSTANCE = new RewardCapsuleHost();

    /**
     * A plain HashMap needs no lock because every read and write happens inside a runOnMain
     * action.
     */
    private final Map<String, Capsule> capsules = new HashMap<>();

    private RewardCapsuleHost() {
    }

    public static RewardCapsuleHost getInstance() {
        return INSTANCE;
    }

    /** Attaches the session's capsule host to the Activity; a dead Activity attaches nothing. */
    public void start(Context context, String sessionId, Activity activity, Callback callback) {
        // From a background thread this only posts, so start returns before the capsule exists.
        AsyncExecutor.runOnMain(() -> {
            // A repeated start for a known session is ignored, keeping the first Activity and
            // callback and sending no second onHostAttached.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || capsules.containsKey(sessionId)) {
                return;
            }
            Capsule capsule = new Capsule(activity, callback);
            capsules.put(sessionId, capsule);
            // Registering on the Application yields events for every Activity; Capsule filters
            // down to its own.
            activity.getApplication().registerActivityLifecycleCallbacks(capsule);
            callback.onHostAttached(capsule.event);
        });
    }

    /** Shows or updates the capsule with the payload's "text". */
    public void render(Context context, String sessionId, JSONObject payload) {
        AsyncExecutor.runOnMain(() -> {
            Capsule capsule = capsules.get(sessionId);
            // render before start, or after stop, does nothing.
            if (capsule == null) return;
            // The label is built on the first render only; later renders just change its text.
            if (capsule.label == null) {
                capsule.label = new TextView(capsule.activity);
                capsule.label.setTextColor(Color.WHITE);
                capsule.label.setBackgroundColor(0xCC1E88E5);
                capsule.label.setPadding(24, 12, 24, 12);
                capsule.label.setOnClickListener(view -> capsule.callback.onHostClick(capsule.event));
                // addContentView lays the label over the Activity's content at the top-start
                // corner, sized to its text.
                capsule.activity.addContentView(capsule.label, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.START));
            }
            // A null payload or a missing "text" key leaves the label showing empty text rather
            // than removing it.
            capsule.label.setText(payload == null ? "" : payload.optString("text", ""));
        });
    }

    /** Closes the capsule at the core's request and reports whether it could. */
    public void close(Context context, String sessionId) {
        AsyncExecutor.runOnMain(() -> {
            Capsule capsule = capsules.get(sessionId);
            if (capsule == null) return;
            // Read before stop, so it reflects the Activity at the time of the request; a
            // finishing or destroyed one yields false with the "already ended" reason.
            boolean accepted = !capsule.activity.isFinishing() && !capsule.activity.isDestroyed();
            // This runs on the main thread, so runOnMain inside stop executes inline and the
            // capsule is gone before onCloseResult fires; a close for an unknown session reports
            // nothing.
            stop(context, sessionId);
            capsule.callback.onCloseResult(capsule.event, accepted,
                    accepted ? "closed" : "provider activity already ended");
        });
    }

    /** Removes the session's capsule without reporting anything. */
    public void stop(Context context, String sessionId) {
        AsyncExecutor.runOnMain(() -> {
            // remove makes a repeated stop a no-op.
            Capsule capsule = capsules.remove(sessionId);
            if (capsule == null) return;
            capsule.activity.getApplication().unregisterActivityLifecycleCallbacks(capsule);
            // A label exists only after a render, and it is detached only while it still has a
            // ViewGroup parent.
            if (capsule.label != null && capsule.label.getParent() instanceof ViewGroup) {
                ((ViewGroup) capsule.label.getParent()).removeView(capsule.label);
            }
        });
    }

    private static final class Capsule implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final Callback callback;
        final HostEvent event;
        TextView label;

        Capsule(Activity activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
            this.event = new HostEvent(activity);
        }

        /**
         * Compared by identity because the Application sends these for every Activity in the app.
         */
        @Override public void onActivityResumed(Activity resumed) {
            if (resumed == activity) callback.onHostResumed(event);
        }

        @Override public void onActivityPaused(Activity paused) {
            if (paused == activity) callback.onHostPaused(event);
        }

        /**
         * The other lifecycle events are ignored.
         */
        @Override public void onActivityCreated(Activity a, Bundle state) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
