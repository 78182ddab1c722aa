package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import com.taptap.sdk.kit.TapTapSdkOptions

/** Answers the parameters every SDK request carries, with the signed-in user's access token. */
class TapSdkCommonParamsHandler(
    name: String,
    context: Activity,
    private val sdkOptions: TapTapSdkOptions,
    private val accessToken: String?,
) : JSBridgeHandler(name, context) {

    override fun handle(params: String?): String? = answer(
        "clientId" to sdkOptions.clientId,
        "packageName" to context.packageName,
        "accessToken" to accessToken,
    )
}
