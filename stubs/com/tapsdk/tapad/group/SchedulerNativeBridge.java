// Stand-in for the native core's scheduler (the Rust library is not part of this program): wakes
// run on the main looper at an uptime.
package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.Looper;

final class SchedulerNativeBridge {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SchedulerNativeBridge() {
    }

    /** Returns the scheduled task, or null when it could not be scheduled. */
    static Runnable scheduleWakeAt(long uptimeMs, Runnable task) {
        return task != null && MAIN.postAtTime(task, uptimeMs) ? task : null;
    }

    static void cancelWake(Runnable wake) {
        MAIN.removeCallbacks(wake);
    }
}
