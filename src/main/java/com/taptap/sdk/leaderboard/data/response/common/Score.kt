package com.taptap.sdk.leaderboard.data.response.common

import kotlinx.serialization.Serializable

/**
 * The player's entry on a leaderboard. Either field may be missing from the response.
 */
@Serializable
data class Score(
    val score: Long? = null,
    val display: String? = null
)
