/*
 * Records MainViewModel's fully qualified name as the string key behind BindsModule's lazy map
 * entry.
 */
package com.evdanex.roadtravel.ui.activities.main;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.main.MainViewModel";

  static MainViewModel keepFieldType;
}
