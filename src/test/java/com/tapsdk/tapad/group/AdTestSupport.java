package com.tapsdk.tapad.group;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives the SDK's threads from tests: the main looper, the runtime queue and the IO pool. */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    public static DirichletAdConfig config(long mediaId, String mediaKey) {
        return new DirichletAdConfig.Builder().withMediaId(mediaId).withMediaName("game").withMediaKey(mediaKey).build();
    }

    /** Runs the SDK's threads until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            drain();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets queued work on every SDK thread run, without moving the clock. */
    public static void drain() {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            DirichletRuntime.getInstance().runOnRuntimeQueue(latch::countDown);
            latch.await(1, TimeUnit.SECONDS);
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inits the SDK with the stand-in network and waits until it is ready. */
    public static void initSdk() {
        boolean[] done = new boolean[1];
        DirichletSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), config(1001, "key"),
                new DirichletSdk.InitListener() {
                    @Override public void onInitSuccess() { done[0] = true; }
                    @Override public void onInitFail(int code, String message) { throw new AssertionError(message); }
                });
        await(() -> done[0]);
    }

    public static DirichletAdRequest request(String query) {
        return new DirichletAdRequest.Builder().withSpaceId(7).withQuery(query).withRewardAmount(1)
                .withRewardName("coin").build();
    }

    /** The first view under root showing exactly this text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void advance(long millis) {
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        drain();
    }
}
