/*
 * Records whether a feedback submission is in progress; it starts as not loading.
 */
package com.evdanex.roadtravel.ui.activities.feedback

data class FeedbackUiState(
    val isLoading:Boolean=false
)
