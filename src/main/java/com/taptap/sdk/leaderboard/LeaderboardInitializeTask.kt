package com.taptap.sdk.leaderboard

import com.taptap.sdk.kit.TapTapSdkOptions

/**
 * Initializes the leaderboard module and keeps the SDK options it was given.
 */
object LeaderboardInitializeTask {

    @Volatile
    var sdkOptions: TapTapSdkOptions = TapTapSdkOptions()
        private set

    @JvmStatic
    fun init(options: TapTapSdkOptions) {
        sdkOptions = options
    }
}
