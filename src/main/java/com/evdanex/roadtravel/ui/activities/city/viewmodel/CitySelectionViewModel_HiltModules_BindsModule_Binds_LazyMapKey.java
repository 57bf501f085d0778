/*
 * Keeps the fully qualified name of CitySelectionViewModel as the lazy class key string for the
 * BindsModule binding.
 */
package com.evdanex.roadtravel.ui.activities.city.viewmodel;

public final class CitySelectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CitySelectionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.city.viewmodel.CitySelectionViewModel";
}
