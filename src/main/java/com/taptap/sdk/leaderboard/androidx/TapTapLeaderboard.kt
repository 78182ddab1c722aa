/*
 * Entry points of the leaderboard: one shows the leaderboard dialog over an activity, and one
 * opens a user's profile page through a VIEW intent on the region's host. A static field holds the
 * callback that is told about shares.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.kit.TapTapSdkOptions
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments

object TapTapLeaderboard {

    /** Told how a share that the leaderboard page started ended. */
    interface ShareCallback {
        fun onShareSuccess(result: String)

        fun onShareFailed(throwable: Throwable)
    }

    /**
     * A single holder for all callers; each assignment replaces the previous callback.
     */
    @JvmStatic
    var shareCallback: ShareCallback? = null

    /** Opens the leaderboard dialog over [activity]; ignored while one is shown. */
    @JvmStatic
    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        PlatformLeaderboardDialogFragment.show(activity, LeaderboardDialogArguments(leaderboardId, collection))
    }

    /** Opens the profile page of the user with [openId]. */
    @JvmStatic
    fun showTapUserProfile(activity: Activity, openId: String) {
        // The options from the last init. Before any init these are the defaults, whose CN region
        // picks the CN host.
        val options = LeaderboardInitializeTask.sdkOptions
        val host = if (options.region == TapTapSdkOptions.Region.CN) LeaderboardViewModel.CN_HOST else LeaderboardViewModel.GLOBAL_HOST
        val uri = Uri.Builder().scheme("https").authority(host).path("/user")
            .appendQueryParameter("client_id", options.clientId)
            .appendQueryParameter("open_id", openId)
            .build()
        // An ACTION_VIEW intent starts whatever app handles the https URI. If no app handles it,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
