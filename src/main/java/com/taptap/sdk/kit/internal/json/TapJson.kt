package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {

    /** Server responses may carry fields this SDK does not know; they are skipped. */
    val json: Json = Json {
        ignoreUnknownKeys = true
    }
}
