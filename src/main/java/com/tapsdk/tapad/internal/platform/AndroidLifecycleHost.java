/*
 * A single instance registers itself once init is given a context whose application context is an
 * Application. It then counts started minus stopped activities: going from zero to one notifies
 * listeners of the foreground, and reaching zero notifies the background. It also keeps a weak
 * reference to the resumed Activity. The count and that reference are guarded by the instance
 * lock, while listeners are called outside it from a copy-on-write list.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, from the started activities, and reports the
 * changes. It counts once the SDK has been initialized with the app's context.
 */
public final class AndroidLifecycleHost implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onAppForeground();

        void onAppBackground();
    }

    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();

    private final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private int startedActivities;
    /**
     * Held weakly so tracking an Activity does not keep it from being collected.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private AndroidLifecycleHost() {
    }

    public static AndroidLifecycleHost getInstance() {
        return INSTANCE;
    }

    /** Starts watching the app's activities; again for the same app does nothing. */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // The same Application again skips, so callbacks are not registered twice with it; a
        // different one restarts the count at zero.
        if (app instanceof Application && app != application) {
            application = (Application) app;
            startedActivities = 0;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addAppStateListener(AppStateListener listener) {
        // A listener already present is not added again, so it is not notified twice.
        listeners.addIfAbsent(listener);
    }

    public synchronized boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean cameForeground;
        synchronized (this) {
            // Only the step from zero to one counts as coming to the foreground.
            cameForeground = ++startedActivities == 1;
        }
        if (cameForeground) {
            // Listeners run outside the lock, from the list's snapshot.
            for (AppStateListener listener : listeners) {
                listener.onAppForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean wentBackground;
        synchronized (this) {
            // Clamped at zero, so a stop without a counted start cannot push the count negative.
            startedActivities = Math.max(0, startedActivities - 1);
            wentBackground = startedActivities == 0;
        }
        if (wentBackground) {
            for (AppStateListener listener : listeners) {
                listener.onAppBackground();
            }
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    /** The Activity in front, or null when none is resumed. */
    public synchronized Activity resumedActivity() {
        return resumedActivity.get();
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // Cleared only if the pausing Activity is the one held, so when B resumes before A pauses,
        // B is kept.
        if (resumedActivity.get() == activity) resumedActivity = new WeakReference<>(null);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
