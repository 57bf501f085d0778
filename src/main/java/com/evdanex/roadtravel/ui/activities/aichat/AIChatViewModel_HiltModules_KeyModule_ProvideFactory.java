/*
 * Exposes KeyModule.provide() to Dagger as a Factory<Boolean>. get() boxes the constant true that
 * the module returns. create() returns one shared factory from a holder class that is loaded on
 * first use.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AIChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AIChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AIChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AIChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AIChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
