/*
 * Supplies the DataStoreRepository returned by the DataStoreModule singleton and needs no inputs
 * of its own. create always returns one shared factory held in a lazily loaded holder class. Each
 * get call asks the module again and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataStoreModule_ProvideDataStoreRepositoryFactory implements Factory<DataStoreRepository> {
  @Override
  public DataStoreRepository get() {
    return provideDataStoreRepository();
  }

  public static DataStoreModule_ProvideDataStoreRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DataStoreRepository provideDataStoreRepository() {
    return Preconditions.checkNotNullFromProvides(DataStoreModule.INSTANCE.provideDataStoreRepository());
  }

  /**
   * The JVM initialises this nested class only on first access, so the shared factory is created
   * once, lazily, without explicit locking.
   */
  private static final class InstanceHolder {
    static final DataStoreModule_ProvideDataStoreRepositoryFactory INSTANCE = new DataStoreModule_ProvideDataStoreRepositoryFactory();
  }
}
