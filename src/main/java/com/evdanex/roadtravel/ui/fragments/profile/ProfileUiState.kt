package com.evdanex.roadtravel.ui.fragments.profile

/**
 * UI状态类
 */
data class ProfileUiState(
    val isInitialized: Boolean = false
)
