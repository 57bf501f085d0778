/*
 * Hands Dagger the Boolean from MessageViewModel_HiltModules.KeyModule.provide, which get boxes;
 * create always returns one shared instance.
 */
package com.evdanex.roadtravel.ui.fragments.message;

import dagger.internal.Factory;

public final class MessageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MessageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MessageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class: the JVM initializes it, and so builds INSTANCE, only once, on the first create
   * call.
   */
  private static final class InstanceHolder {
    static final MessageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MessageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
