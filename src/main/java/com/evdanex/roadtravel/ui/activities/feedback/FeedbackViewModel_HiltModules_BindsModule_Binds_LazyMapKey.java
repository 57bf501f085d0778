/*
 * Records FeedbackViewModel's fully qualified name as the string key behind BindsModule's lazy
 * class-keyed map entry.
 */
package com.evdanex.roadtravel.ui.activities.feedback;

public final class FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.feedback.FeedbackViewModel";

  static FeedbackViewModel keepFieldType;
}
