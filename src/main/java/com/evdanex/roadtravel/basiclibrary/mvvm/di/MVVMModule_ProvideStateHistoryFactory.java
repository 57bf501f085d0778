/*
 * Supplies the StateHistory<Object> from MVVMModule.INSTANCE to Dagger. get() forwards to the
 * static provideStateHistory(), and create() returns one shared factory from a holder class that
 * is loaded on first use, so every caller of create() receives the same object.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.di;

import com.evdanex.roadtravel.basiclibrary.mvvm.utils.StateUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MVVMModule_ProvideStateHistoryFactory implements Factory<StateUtils.StateHistory<Object>> {
  @Override
  public StateUtils.StateHistory<Object> get() {
    return provideStateHistory();
  }

  public static MVVMModule_ProvideStateHistoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StateUtils.StateHistory<Object> provideStateHistory() {
    // A null from the module fails here with a NullPointerException. No history is kept in this
    // factory; each call asks the module again.
    return Preconditions.checkNotNullFromProvides(MVVMModule.INSTANCE.provideStateHistory());
  }

  private static final class InstanceHolder {
    static final MVVMModule_ProvideStateHistoryFactory INSTANCE = new MVVMModule_ProvideStateHistoryFactory();
  }
}
