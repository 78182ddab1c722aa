/*
 * Reads a non-blank openId, hands it to the profile opener on the UI thread and answers success at
 * once. A missing, unreadable or blank openId answers success false and opens nothing.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/** `{"openId": "..."}`: opens that user's profile on the UI thread. */
class OpenUserProfileDialogHandler(
    name: String,
    context: Activity,
    private val openProfile: (String) -> Unit,
) : JSBridgeHandler(name, context) {

    override fun handle(params: String?): String? {
        val openId = param(params, "openId")?.takeIf { it.isNotBlank() } ?: return answer("success" to false)
        runOnUi { openProfile(openId) }
        return answer("success" to true)
    }
}
