/*
 * Outcome of a feedback submission; each case carries a message shown to the user.
 */
package com.evdanex.roadtravel.ui.activities.feedback

sealed class FeedbackResult {
    data class Success(val message: String) : FeedbackResult()
    data class Error(val message: String) : FeedbackResult()
}
