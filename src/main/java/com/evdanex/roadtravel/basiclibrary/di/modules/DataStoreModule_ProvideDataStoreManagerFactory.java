/*
 * Supplies DataStoreManager to the Dagger graph. create wraps a Context provider, and get draws a
 * Context from it on each call. It then passes that Context to the static provideDataStoreManager,
 * which delegates to the DataStoreModule singleton.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataStoreModule_ProvideDataStoreManagerFactory implements Factory<DataStoreManager> {
    private final Provider<Context> contextProvider;

    private DataStoreModule_ProvideDataStoreManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public DataStoreManager get() {
        return provideDataStoreManager(contextProvider.get());
    }

    public static DataStoreModule_ProvideDataStoreManagerFactory create(Provider<Context> contextProvider) {
        return new DataStoreModule_ProvideDataStoreManagerFactory(contextProvider);
    }

    public static DataStoreManager provideDataStoreManager(Context context) {
        // checkNotNullFromProvides throws when the module method returns null, so a null never
        // reaches an injection site.
        return Preconditions.checkNotNullFromProvides(DataStoreModule.INSTANCE.provideDataStoreManager(context));
    }
}
