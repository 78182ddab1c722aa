package com.taptap.sdk.kit.internal.time

/**
 * The SDK clock: the device time plus the server offset the SDK last learned. This program learns
 * no server time, so the clock is the device time.
 */
object TapTime {

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
