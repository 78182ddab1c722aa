/*
 * Session lays a placeholder image and a skip label over the caller's root. start reports the show
 * and runs a one-second countdown on a main-looper handler. A background download swaps in the
 * creative's bitmap if it arrives before release. Skip and the countdown's end both go through
 * finish, which releases first, so onFinished fires at most once; release alone ends without a
 * callback.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.InputStream;
import java.net.URL;

/**
 * The splash the SDK draws itself when the core can't present one: the creative's image (a
 * placeholder until it loads, or when it can't), a countdown, and a skip control. Main thread only.
 */
public final class AndroidSplashFallback {

    public interface Listener {
        void onShow(long countdownMs);

        /** The splash stayed on screen long enough to count as seen. */
        void onValidShow();

        void onFinished(boolean skipped);
    }

    /** A running fallback splash. */
    public static final class Session {
        private final FrameLayout root;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Listener listener;
        private final ImageView image;
        private final TextView skip;
        /**
         * Starts at COUNTDOWN_MS and drops by 1000 on each tick.
         */
        private long remainingMs;
        private boolean released;

        private Session(FrameLayout root, Listener listener) {
            this.root = root;
            this.listener = listener;
            this.remainingMs = COUNTDOWN_MS;
            Context context = root.getContext();
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(R.drawable.tapad_bubble_default);
            // The placeholder stays until a downloaded bitmap replaces it.
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            skip = new TextView(context);
            skip.setTextColor(Color.WHITE);
            skip.setBackgroundColor(0x99000000);
            skip.setPadding(24, 12, 24, 12);
            skip.setOnClickListener(view -> finish(true));
            root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        private void start() {
            listener.onShow(COUNTDOWN_MS);
            // The valid-show check is skipped if the splash was released within VALID_SHOW_MS.
            handler.postDelayed(() -> {
                if (!released) listener.onValidShow();
            }, VALID_SHOW_MS);
            tick();
        }

        private void tick() {
            if (released) return;
            // With 5000 ms the label reads 5, 4, 3, 2, 1 on successive ticks, then the sixth tick
            // sees 0 and ends the splash, unskipped, about five seconds after start.
            if (remainingMs <= 0) {
                finish(false);
                return;
            }
            // Rounds up to whole seconds: (5000 + 999) / 1000 = 5, and 1000 gives 1.
            skip.setText("Skip " + (remainingMs + 999) / 1000);
            remainingMs -= 1000;
            handler.postDelayed(this::tick, 1000);
        }

        private void showImage(Bitmap bitmap) {
            // A null bitmap from a failed download leaves the placeholder. Once released, the
            // image is no longer set.
            if (!released && bitmap != null) image.setImageBitmap(bitmap);
        }

        private void finish(boolean skipped) {
            if (released) return;
            // Marked released before the callback, so any call back into skip or finish from
            // onFinished does nothing.
            release();
            listener.onFinished(skipped);
        }

        /** Stops the countdown and removes the fallback's views; later calls do nothing. */
        public void release() {
            if (released) return;
            released = true;
            // Cancels both the pending tick and the pending valid-show check.
            handler.removeCallbacksAndMessages(null);
            // Only the views this session added are removed; the root stays with the caller.
            root.removeView(image);
            root.removeView(skip);
        }
    }

    static final long COUNTDOWN_MS = 5000L;
    static final long VALID_SHOW_MS = 1000L;

    private AndroidSplashFallback() {
    }

    public static Session show(FrameLayout root, String imageUrl, Listener listener) {
        Session session = new Session(root, listener);
        // The countdown starts before the download, so it never waits on the image.
        session.start();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            AsyncExecutor.tryExecuteIO(() -> {
                Bitmap bitmap = null;
                // Any failure to open or decode leaves bitmap null.
                try (InputStream in = new URL(imageUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                    // The placeholder stays.
                }
                Bitmap loaded = bitmap;
                AsyncExecutor.runOnMain(() -> session.showImage(loaded));
            });
        }
        return session;
    }
}
