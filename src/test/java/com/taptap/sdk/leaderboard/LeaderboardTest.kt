/*
 * Checks that the leaderboard response model decodes through the shared TapJson instance when
 * fields are missing or unknown: absent keys take constructor defaults and the extra key is
 * ignored.
 */
package com.taptap.sdk.leaderboard

import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score
import org.junit.Assert.assertEquals
import org.junit.Test

class LeaderboardTest {

    @Test
    fun responseWithMissingFieldsDecodesWithDefaults() {
        val decoded = TapJson.json.decodeFromString(
            Leaderboard.serializer(),
            """{"id":"lb1","available_periods":[{"display":"Week"}],"score":{"score":12},"extra":true}"""
        )

        assertEquals(
            Leaderboard(
                availablePeriods = listOf(Leaderboard.Period(display = "Week")),
                id = "lb1",
                score = Score(score = 12)
            ),
            decoded
        )
        // An empty object must equal the all-defaults instance, so every field needs a default.
        assertEquals(Leaderboard(), TapJson.json.decodeFromString(Leaderboard.serializer(), "{}"))
    }
}
