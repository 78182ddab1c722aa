/*
 * request cancels any pending capture and posts a new one on the main looper one second later,
 * holding the view only weakly. capture draws the view into a bitmap, compares a sample grid with
 * the top-left pixel and submits width, height and the result with the track id.
 */
package com.tapsdk.tapad.group.ads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.MediationControlBridge;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shortly after an ad shows, draws its view once and reports whether it rendered blank (fact 77).
 */
final class MediationScreenshotEffect {

    static final long CAPTURE_DELAY_MS = 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Runnable pending;

    void request(DirichletAd innerAd, View view) {
        // Only the latest request stays pending.
        cancel();
        if (innerAd == null || view == null) return;
        String trackId = innerAd.getTrackId();
        WeakReference<View> viewRef = new WeakReference<>(view);
        pending = () -> {
            pending = null;
            View target = viewRef.get();
            // Skips a collected or zero-sized view, for which Bitmap.createBitmap would throw.
            if (target != null && target.getWidth() > 0 && target.getHeight() > 0) {
                capture(trackId, target);
            }
        };
        MAIN.postDelayed(pending, CAPTURE_DELAY_MS);
    }

    void cancel() {
        if (pending != null) {
            MAIN.removeCallbacks(pending);
            pending = null;
        }
    }

    private static void capture(String trackId, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            view.draw(new Canvas(bitmap));
            int first = bitmap.getPixel(0, 0);
            boolean blank = true;
            // Samples a 16 x 16 grid: a view that drew one colour only counts as blank.
            for (int y = 0; y < 16 && blank; y++) {
                for (int x = 0; x < 16 && blank; x++) {
                    // Grid points span both edges: for a width of 100, x = 1 maps to 99 / 15 = 6
                    // and x = 15 maps to 99.
                    blank = bitmap.getPixel(x * (bitmap.getWidth() - 1) / 15, y * (bitmap.getHeight() - 1) / 15) == first;
                }
            }
            Map<String, Object> facts = new HashMap<>();
            facts.put("ad_track_id", trackId);
            facts.put("width", bitmap.getWidth());
            facts.put("height", bitmap.getHeight());
            facts.put("blank", blank);
            MediationControlBridge.submitCandidateFact(77, facts);
        } finally {
            // Recycled even when drawing throws, so the bitmap's pixels are freed at once.
            bitmap.recycle();
        }
    }
}
