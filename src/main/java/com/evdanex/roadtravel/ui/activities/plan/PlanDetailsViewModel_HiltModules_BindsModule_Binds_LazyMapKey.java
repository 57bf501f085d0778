/*
 * Records PlanDetailsViewModel's fully qualified name as the string key behind BindsModule's lazy
 * class-keyed map entry.
 */
package com.evdanex.roadtravel.ui.activities.plan;

public final class PlanDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.plan.PlanDetailsViewModel";

  static PlanDetailsViewModel keepFieldType;
}
