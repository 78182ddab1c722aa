/*
 * Holds the leaderboard page state as a StateFlow that starts at Loading and becomes Success with
 * the page URL once getLeaderboardUrl runs. The URL's host follows the options' region, and its
 * query carries the client id, leaderboard id and collection.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.taptap.sdk.kit.TapTapSdkOptions
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LeaderboardViewModel(private val sdkOptions: TapTapSdkOptions) : ViewModel() {

    private val state = MutableStateFlow<UiState>(UiState.Loading)
    val webViewState: StateFlow<UiState> = state

    /** Builds the leaderboard page's URL for the options' client and region. */
    fun getLeaderboardUrl(leaderboardId: String, collection: String) {
        // Only Region.CN picks the CN host; GLOBAL picks the other one.
        val host = if (sdkOptions.region == TapTapSdkOptions.Region.CN) CN_HOST else GLOBAL_HOST
        val url = Uri.Builder()
            .scheme("https")
            .authority(host)
            .path(LEADERBOARD_PATH)
            .appendQueryParameter("client_id", sdkOptions.clientId)
            .appendQueryParameter("leaderboard_id", leaderboardId)
            .appendQueryParameter("collection", collection)
            .build()
            .toString()
        state.value = UiState.Success(url)
    }

    /**
     * The constants are internal so that TapTapLeaderboard can build profile URLs on the same
     * hosts.
     */
    internal companion object {
        const val CN_HOST = "sdk.one.example"
        const val GLOBAL_HOST = "sdk.two.example"
        const val LEADERBOARD_PATH = "/leaderboard"
    }
}
