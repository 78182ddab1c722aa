/*
 * Serializable leaderboard id and collection handed to the leaderboard dialog.
 */
package com.taptap.sdk.leaderboard.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardDialogArguments(
    val leaderboardId: String,
    val collection: String,
)
