/*
 * Records FeedbackViewModel's fully qualified name as the string key behind KeyModule's lazy
 * class-keyed key-set entry.
 */
package com.evdanex.roadtravel.ui.activities.feedback;

public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.feedback.FeedbackViewModel";

  static FeedbackViewModel keepFieldType;
}
