/*
 * Keeps ProfileViewModel's fully qualified class name for the BindsModule lazy class key string.
 */
package com.evdanex.roadtravel.ui.fragments.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.fragments.profile.ProfileViewModel";
}
