package com.evdanex.roadtravel.ui.activities.aichat

/**
 * Every field has a default, so a fresh instance starts with isInitialized false.
 */
data class AIChatUiState(
    val isInitialized: Boolean = false,
    val currentConversationId: String = "",
    val lastAction: String = "",
)
