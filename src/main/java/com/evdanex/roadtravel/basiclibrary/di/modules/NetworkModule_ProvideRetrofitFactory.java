/*
 * Obtains a Retrofit instance from the NetworkModule singleton for Dagger. create stores a Context
 * provider. Each get call resolves a Context and passes it to provideRetrofit, which asks the
 * module and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
    private final Provider<Context> contextProvider;

    private NetworkModule_ProvideRetrofitFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Retrofit get() {
        return provideRetrofit(contextProvider.get());
    }

    public static NetworkModule_ProvideRetrofitFactory create(Provider<Context> contextProvider) {
        return new NetworkModule_ProvideRetrofitFactory(contextProvider);
    }

    /**
     * The module receives only the Context.
     */
    public static Retrofit provideRetrofit(Context context) {
        return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(context));
    }
}
