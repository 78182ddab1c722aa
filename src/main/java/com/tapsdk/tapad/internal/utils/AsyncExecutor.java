package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared main-thread and IO executors.
 */
public final class AsyncExecutor {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Up to 4 IO threads and 64 queued tasks; past that a task is refused rather than queued
     * without bound. Idle threads end after 30 seconds.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(64), runnable -> {
                Thread thread = new Thread(runnable, "DirichletIO");
                thread.setDaemon(true);
                return thread;
            });

    static {
        IO.allowCoreThreadTimeOut(true);
    }

    private AsyncExecutor() {
    }

    /** Runs inline on the main thread, otherwise posts to it. */
    public static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }

    /** Returns false when the IO executor refuses the task. */
    public static boolean tryExecuteIO(Runnable task) {
        try {
            IO.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
