/*
 * Maps a leaderboard JSON response; every property has a default, so absent keys decode to empty
 * or null instead of failing.
 */
package com.taptap.sdk.leaderboard.data.response.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    @SerialName("available_periods") val availablePeriods: List<Period> = emptyList(),
    val id: String = "",
    val name: String = "",
    val period: Period? = null,
    val score: Score? = null
) {
    /**
     * Both period fields are nullable, so missing keys decode as null.
     */
    @Serializable
    data class Period(
        val display: String? = null,
        @SerialName("period_token") val periodToken: String? = null
    )
}
