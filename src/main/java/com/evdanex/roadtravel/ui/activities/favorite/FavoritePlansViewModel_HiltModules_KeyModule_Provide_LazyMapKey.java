/*
 * Keeps the fully qualified name of FavoritePlansViewModel as the lazy class key string for the
 * KeyModule entry.
 */
package com.evdanex.roadtravel.ui.activities.favorite;

public final class FavoritePlansViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FavoritePlansViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansViewModel";
}
