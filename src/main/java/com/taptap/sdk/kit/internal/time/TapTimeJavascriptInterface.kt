package com.taptap.sdk.kit.internal.time

import android.webkit.JavascriptInterface

/**
 * The page's `TapSDKTime`: `TapSDKTime.now()` answers the SDK clock in milliseconds.
 */
class TapTimeJavascriptInterface {

    @JavascriptInterface
    fun now(): Long = TapTime.currentTimeInMillis
}
