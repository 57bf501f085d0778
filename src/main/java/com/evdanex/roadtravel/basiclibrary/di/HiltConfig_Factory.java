/*
 * Builds HiltConfig objects for Dagger from one Context provider. create stores the provider, and
 * each get call fetches a Context from it and hands that Context to newInstance, which calls the
 * HiltConfig constructor.
 */
package com.evdanex.roadtravel.basiclibrary.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HiltConfig_Factory implements Factory<HiltConfig> {
    private final Provider<Context> contextProvider;

    private HiltConfig_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public HiltConfig get() {
        return newInstance(contextProvider.get());
    }

    public static HiltConfig_Factory create(Provider<Context> contextProvider) {
        return new HiltConfig_Factory(contextProvider);
    }

    /**
     * Static, so a caller that already holds a Context can build a HiltConfig without going
     * through a provider.
     */
    public static HiltConfig newInstance(Context context) {
        return new HiltConfig(context);
    }
}
