/*
 * Hands Dagger the Boolean from HomeViewModel_HiltModules.KeyModule.provide, which get boxes;
 * create always returns one shared instance.
 */
package com.evdanex.roadtravel.ui.fragments.home;

import dagger.internal.Factory;

public final class HomeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HomeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HomeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class: the JVM initializes it, and so builds INSTANCE, only once, on the first create
   * call.
   */
  private static final class InstanceHolder {
    static final HomeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HomeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
