/*
 * Supplies the StateCache<String, Object> from MVVMModule.INSTANCE to Dagger. get() forwards to
 * the static provideStateCache(), and create() returns one shared factory from a holder class that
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
public final class MVVMModule_ProvideStateCacheFactory implements Factory<StateUtils.StateCache<String, Object>> {
  @Override
  public StateUtils.StateCache<String, Object> get() {
    return provideStateCache();
  }

  public static MVVMModule_ProvideStateCacheFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StateUtils.StateCache<String, Object> provideStateCache() {
    // A null from the module fails here with a NullPointerException. Nothing is cached in this
    // factory, so whether callers share one cache depends on the module method.
    return Preconditions.checkNotNullFromProvides(MVVMModule.INSTANCE.provideStateCache());
  }

  private static final class InstanceHolder {
    static final MVVMModule_ProvideStateCacheFactory INSTANCE = new MVVMModule_ProvideStateCacheFactory();
  }
}
