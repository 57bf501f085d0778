/*
 * Makes DIConfig objects for Dagger from a single Context provider. create stores the provider,
 * and every get call fetches a Context from it and builds a new DIConfig through newInstance.
 */
package com.evdanex.roadtravel.basiclibrary.di.config;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DIConfig_Factory implements Factory<DIConfig> {
    private final Provider<Context> contextProvider;

    private DIConfig_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public DIConfig get() {
        return newInstance(contextProvider.get());
    }

    public static DIConfig_Factory create(Provider<Context> contextProvider) {
        return new DIConfig_Factory(contextProvider);
    }

    /**
     * Also usable without a provider when a Context is already at hand.
     */
    public static DIConfig newInstance(Context context) {
        return new DIConfig(context);
    }
}
