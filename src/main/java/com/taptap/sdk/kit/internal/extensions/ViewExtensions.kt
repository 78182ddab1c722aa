package com.taptap.sdk.kit.internal.extensions

import android.os.SystemClock
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Clicks within [intervalMs] of the last accepted one are dropped, so a double tap acts once.
 */
fun View.setDebounceClickListener(intervalMs: Long = 500L, onClick: (View) -> Unit) {
    var lastClickAt = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickAt == 0L || now - lastClickAt >= intervalMs) {
            lastClickAt = now
            onClick(view)
        }
    }
}
