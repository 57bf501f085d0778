/*
 * Supplies the key-set entry for CitySelectionViewModel: create hands back one shared factory, and
 * get and provide both delegate to KeyModule.provide, which returns true.
 */
package com.evdanex.roadtravel.ui.activities.city.viewmodel;

import dagger.internal.Factory;

public final class CitySelectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CitySelectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CitySelectionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM creates INSTANCE on first access to this class, so create needs no
   * locking.
   */
  private static final class InstanceHolder {
    static final CitySelectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CitySelectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
