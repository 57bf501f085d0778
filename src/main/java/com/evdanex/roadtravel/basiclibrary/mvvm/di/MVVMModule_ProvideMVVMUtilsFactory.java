/*
 * Supplies MVVMUtils to Dagger by delegating to MVVMModule.INSTANCE. Both get() and the static
 * provideMVVMUtils() call the module method, and create() returns one shared factory that is held
 * in a lazily loaded holder class.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.di;

import com.evdanex.roadtravel.basiclibrary.mvvm.utils.MVVMUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MVVMModule_ProvideMVVMUtilsFactory implements Factory<MVVMUtils> {
  @Override
  public MVVMUtils get() {
    return provideMVVMUtils();
  }

  public static MVVMModule_ProvideMVVMUtilsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MVVMUtils provideMVVMUtils() {
    // Throws a NullPointerException if the module returns null. Each call asks the module again,
    // and this class keeps no result.
    return Preconditions.checkNotNullFromProvides(MVVMModule.INSTANCE.provideMVVMUtils());
  }

  private static final class InstanceHolder {
    static final MVVMModule_ProvideMVVMUtilsFactory INSTANCE = new MVVMModule_ProvideMVVMUtilsFactory();
  }
}
