package com.taptap.sdk.components.androidx.webview.jsbridge

import android.app.Activity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * A page call that the SDK WebView answers under [name]. The page passes its parameters as a JSON
 * object text; [handle] runs on the WebView's bridge thread and its result goes back to the page.
 */
abstract class JSBridgeHandler(val name: String, protected val context: Activity) {

    abstract fun handle(params: String?): String?

    /** The parameter [key] of [params] as text, or null when it is absent or unreadable. */
    protected fun param(params: String?, key: String): String? =
        runCatching { (Json.parseToJsonElement(params.orEmpty()).jsonObject[key] as? JsonPrimitive)?.content }
            .getOrNull()

    protected fun runOnUi(action: () -> Unit) {
        if (!context.isFinishing && !context.isDestroyed) context.runOnUiThread(action)
    }

    protected fun answer(vararg fields: Pair<String, Any?>): String =
        JsonObject(fields.associate { (key, value) ->
            key to when (value) {
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value?.toString())
            }
        }).toString()
}
