/*
 * Immutable chat state in which every field has a default, so AIChatUiState() is a blank starting
 * state and a changed state is built with copy.
 */
package com.evdanex.roadtravel.ui.activities.aichat

data class AIChatUiState(
    val isInitialized: Boolean = false,
    val currentConversationId: String = "",
    val lastAction: String = "",

    /**
     * 加载状态
     */
    val isLoading: Boolean = false,

    /**
     * 评价对话框是否显示
     */
    val showRatingDialog: Boolean = false,
    val message: String = "",
    val error: String = "",
)
