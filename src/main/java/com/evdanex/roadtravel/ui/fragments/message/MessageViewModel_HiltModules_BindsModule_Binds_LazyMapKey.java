/*
 * Keeps MessageViewModel's fully qualified class name for the BindsModule lazy class key string.
 */
package com.evdanex.roadtravel.ui.fragments.message;

public final class MessageViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MessageViewModel keepFieldType;

  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.fragments.message.MessageViewModel";
}
