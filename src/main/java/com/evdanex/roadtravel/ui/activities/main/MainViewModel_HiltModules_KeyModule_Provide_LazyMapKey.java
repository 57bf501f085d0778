/*
 * Records MainViewModel's fully qualified name as the string key behind KeyModule's lazy key-set
 * entry.
 */
package com.evdanex.roadtravel.ui.activities.main;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.main.MainViewModel";

  static MainViewModel keepFieldType;
}
