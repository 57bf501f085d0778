/*
 * Supplies the SimpleCache<String, Object> from MVVMModule.INSTANCE to Dagger. get() forwards to
 * the static provideSimpleCache(), and create() returns one shared factory from a holder class
 * that is loaded on first use, so every caller of create() receives the same object.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.di;

import com.evdanex.roadtravel.basiclibrary.mvvm.utils.MVVMUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MVVMModule_ProvideSimpleCacheFactory implements Factory<MVVMUtils.SimpleCache<String, Object>> {
  @Override
  public MVVMUtils.SimpleCache<String, Object> get() {
    return provideSimpleCache();
  }

  public static MVVMModule_ProvideSimpleCacheFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MVVMUtils.SimpleCache<String, Object> provideSimpleCache() {
    // A null from the module fails here with a NullPointerException. Nothing is cached in this
    // factory, so whether callers share one cache depends on the module method.
    return Preconditions.checkNotNullFromProvides(MVVMModule.INSTANCE.provideSimpleCache());
  }

  private static final class InstanceHolder {
    static final MVVMModule_ProvideSimpleCacheFactory INSTANCE = new MVVMModule_ProvideSimpleCacheFactory();
  }
}
