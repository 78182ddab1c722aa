package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackViewRenderer;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fixed native interstitial shell: one fallback page over the Activity, run by a
 * FallbackPresentationController. Its close control unlocks after a delay, and a watchdog ends a
 * page left open too long. Main thread only.
 */
public final class AndroidInterstitialFallback {

    public interface Callback {
        void onShow();

        void onClick();

        /** The page ended: closed by the player, or by the watchdog. */
        void onClose();
    }

    /** A shown fallback page. */
    public static final class Session {
        private final FrameLayout container;
        private FallbackPresentationController controller;
        private boolean released;

        private Session(FrameLayout container) {
            this.container = container;
        }

        /** Ends the page without a callback; later calls do nothing. */
        public void release() {
            if (released) return;
            released = true;
            controller.destroy();
            detach();
        }

        private void detach() {
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        }
    }

    static final int CLOSE_DELAY_MS = 3000;
    static final int WATCHDOG_MS = 60000;
    private static final AtomicInteger NEXT_INSTANCE = new AtomicInteger(1);

    private AndroidInterstitialFallback() {
    }

    public static Session show(Activity activity, Callback callback) {
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Session session = new Session(container);
        // A tap on the page that its close control does not take is a click on the ad.
        container.setOnClickListener(tapped -> callback.onClick());
        Handler main = new Handler(Looper.getMainLooper());
        AndroidFallbackViewRenderer view = new AndroidFallbackViewRenderer(container);
        FallbackPresentationController.Renderer renderer = new FallbackPresentationController.Renderer() {
            @Override
            public void render(int closeDelayMs, FallbackPresentationController.RenderListener listener) {
                view.render(closeDelayMs, listener);
                callback.onShow();
            }

            @Override
            public void destroy() {
                view.destroy();
            }
        };
        session.controller = new FallbackPresentationController(NEXT_INSTANCE.getAndIncrement(), 1, renderer,
                result -> {
                    if (session.released) return;
                    session.released = true;
                    session.detach();
                    callback.onClose();
                },
                new FallbackPresentationController.Clock() {
                    @Override public long currentTimeMillis() { return System.currentTimeMillis(); }
                    @Override public long elapsedRealtimeMillis() { return SystemClock.elapsedRealtime(); }
                },
                main::post,
                (task, delayMillis) -> {
                    main.postDelayed(task, delayMillis);
                    return () -> main.removeCallbacks(task);
                });
        String spec = "{\"closeDelayMs\":" + CLOSE_DELAY_MS + ",\"watchdogMs\":" + WATCHDOG_MS + "}";
        session.controller.start(spec.getBytes(StandardCharsets.UTF_8));
        return session;
    }
}
