package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/** `{"show": true|false}`: shows or hides the native close button on the UI thread. */
class NativeCloseHandler(
    name: String,
    context: Activity,
    private val onShowChanged: (Boolean) -> Unit,
) : JSBridgeHandler(name, context) {

    override fun handle(params: String?): String? {
        val show = param(params, "show")?.toBooleanStrictOrNull() ?: return answer("success" to false)
        runOnUi { onShowChanged(show) }
        return answer("success" to true)
    }
}
