/*
 * A dialog that can be shown over an activity and hidden again.
 */
package com.taptap.sdk.leaderboard.ui

import android.app.Activity

interface ILeaderboardDialogFragment {
    fun show(activity: Activity)

    fun hide()
}
