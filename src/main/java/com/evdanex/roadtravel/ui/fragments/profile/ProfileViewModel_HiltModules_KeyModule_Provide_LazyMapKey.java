/*
 * Keeps ProfileViewModel's fully qualified class name for the KeyModule lazy class key string.
 */
package com.evdanex.roadtravel.ui.fragments.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.fragments.profile.ProfileViewModel";
}
