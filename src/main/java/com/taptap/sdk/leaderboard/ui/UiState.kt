/*
 * Page state: Loading, or Success carrying a string such as the page URL.
 */
package com.taptap.sdk.leaderboard.ui

sealed class UiState {
    object Loading : UiState()

    data class Success(val data: String) : UiState()
}
