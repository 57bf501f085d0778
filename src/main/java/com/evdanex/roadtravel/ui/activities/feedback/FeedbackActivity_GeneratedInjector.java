/*
 * Declares the single call through which Hilt_FeedbackActivity.inject has the component fill a
 * FeedbackActivity's injected members.
 */
package com.evdanex.roadtravel.ui.activities.feedback;

public interface FeedbackActivity_GeneratedInjector {
  void injectFeedbackActivity(FeedbackActivity feedbackActivity);
}
