/*
 * Static helper that converts dp to screen pixels.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public final class AdapterViewSupport {

    private AdapterViewSupport() {
    }

    public static int dpToPx(Context context, int dp) {
        // 10 dp at density 2.75 is 27.5, which Math.round turns into 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
