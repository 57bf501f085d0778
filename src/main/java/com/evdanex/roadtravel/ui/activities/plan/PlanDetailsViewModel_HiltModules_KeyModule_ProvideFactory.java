/*
 * Exposes KeyModule.provide as a Factory<Boolean>. create returns one shared instance kept in
 * InstanceHolder, and get boxes the true that provide returns.
 */
package com.evdanex.roadtravel.ui.activities.plan;

import dagger.internal.Factory;

public final class PlanDetailsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlanDetailsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlanDetailsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder once, on its first use inside create, so every caller gets the
   * same factory.
   */
  private static final class InstanceHolder {
    static final PlanDetailsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlanDetailsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
