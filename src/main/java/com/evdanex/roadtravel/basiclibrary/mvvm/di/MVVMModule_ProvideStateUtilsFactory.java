/*
 * Supplies StateUtils to Dagger by delegating to MVVMModule.INSTANCE. get() forwards to the static
 * provideStateUtils(), and create() returns one shared factory from a holder class that is loaded
 * on first use.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.di;

import com.evdanex.roadtravel.basiclibrary.mvvm.utils.StateUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MVVMModule_ProvideStateUtilsFactory implements Factory<StateUtils> {
  @Override
  public StateUtils get() {
    return provideStateUtils();
  }

  public static MVVMModule_ProvideStateUtilsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StateUtils provideStateUtils() {
    // A null from the module fails here with a NullPointerException. Each call asks the module
    // again.
    return Preconditions.checkNotNullFromProvides(MVVMModule.INSTANCE.provideStateUtils());
  }

  private static final class InstanceHolder {
    static final MVVMModule_ProvideStateUtilsFactory INSTANCE = new MVVMModule_ProvideStateUtilsFactory();
  }
}
