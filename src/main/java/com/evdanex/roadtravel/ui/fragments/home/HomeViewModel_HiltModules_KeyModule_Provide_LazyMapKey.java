/*
 * Keeps HomeViewModel's fully qualified class name for the KeyModule lazy class key.
 */
package com.evdanex.roadtravel.ui.fragments.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.fragments.home.HomeViewModel";
}
