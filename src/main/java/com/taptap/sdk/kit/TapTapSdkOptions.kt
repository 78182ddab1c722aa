package com.taptap.sdk.kit

/**
 * The options an app gives the SDK when it initializes a module.
 */
data class TapTapSdkOptions(
    val clientId: String = "",
    val region: Region = Region.CN,
) {
    enum class Region { CN, GLOBAL }
}
