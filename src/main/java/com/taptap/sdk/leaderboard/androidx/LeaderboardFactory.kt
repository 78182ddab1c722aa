/*
 * A ViewModel factory that builds LeaderboardViewModel with the options it holds. A requested
 * class that is neither LeaderboardViewModel nor one of its supertypes throws
 * IllegalArgumentException.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taptap.sdk.kit.TapTapSdkOptions
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel

class LeaderboardFactory(private val sdkOptions: TapTapSdkOptions) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(LeaderboardViewModel::class.java)) { "Unknown ViewModel $modelClass" }
        return LeaderboardViewModel(sdkOptions) as T
    }
}
