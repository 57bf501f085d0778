/*
 * Holds the fully qualified class name that serves as the lazy map key for the key set entry. The
 * unused static field keeps the AIChatViewModel type referenced from this class.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AIChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.evdanex.roadtravel.ui.activities.aichat.AIChatViewModel";

  @SuppressWarnings("unused")
  static AIChatViewModel keepFieldType;
}
