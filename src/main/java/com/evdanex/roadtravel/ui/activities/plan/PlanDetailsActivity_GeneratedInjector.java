/*
 * Declares the single call through which Hilt_PlanDetailsActivity.inject has the component fill a
 * PlanDetailsActivity's injected members.
 */
package com.evdanex.roadtravel.ui.activities.plan;

public interface PlanDetailsActivity_GeneratedInjector {
  void injectPlanDetailsActivity(PlanDetailsActivity planDetailsActivity);
}
