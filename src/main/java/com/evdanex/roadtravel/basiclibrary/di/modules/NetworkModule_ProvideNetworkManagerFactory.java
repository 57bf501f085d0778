/*
 * Obtains a NetworkManager from the NetworkModule singleton for Dagger. create stores a Context
 * provider. Each get call resolves a Context and forwards it to provideNetworkManager, which asks
 * the module for the manager and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import com.evdanex.roadtravel.basiclibrary.network.NetworkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideNetworkManagerFactory implements Factory<NetworkManager> {
    private final Provider<Context> contextProvider;

    private NetworkModule_ProvideNetworkManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public NetworkManager get() {
        return provideNetworkManager(contextProvider.get());
    }

    public static NetworkModule_ProvideNetworkManagerFactory create(
            Provider<Context> contextProvider) {
        return new NetworkModule_ProvideNetworkManagerFactory(contextProvider);
    }

    /**
     * Called by get and usable on its own with a ready Context. Every call goes back to the
     * module, so any caching depends on the module itself.
     */
    public static NetworkManager provideNetworkManager(Context context) {
        return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideNetworkManager(context));
    }
}
