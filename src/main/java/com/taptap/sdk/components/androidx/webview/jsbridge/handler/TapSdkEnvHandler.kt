/*
 * Ignores its parameters and answers a JSON object of the platform, client id, region name, the
 * default locale's language tag and whether sharing is on. The locale is read on each call.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import com.taptap.sdk.kit.TapTapSdkOptions
import java.util.Locale

/** Answers the SDK environment the page runs in. */
class TapSdkEnvHandler(
    name: String,
    context: Activity,
    private val sdkOptions: TapTapSdkOptions,
    private val shareEnabled: Boolean,
) : JSBridgeHandler(name, context) {

    override fun handle(params: String?): String? = answer(
        "platform" to "android",
        "clientId" to sdkOptions.clientId,
        "region" to sdkOptions.region.name,
        "lang" to Locale.getDefault().toLanguageTag(),
        "shareEnabled" to shareEnabled,
    )
}
