/*
 * Obtains a PermissionModule.PermissionManagerFactory from the PermissionModule singleton for
 * Dagger. create stores a Context provider. Each get call resolves a Context and forwards it to
 * providePermissionManagerFactory, which asks the module and throws a NullPointerException if the
 * module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PermissionModule_ProvidePermissionManagerFactoryFactory implements
        Factory<PermissionModule.PermissionManagerFactory> {
    private final Provider<Context> contextProvider;

    private PermissionModule_ProvidePermissionManagerFactoryFactory(
            Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public PermissionModule.PermissionManagerFactory get() {
        return providePermissionManagerFactory(contextProvider.get());
    }

    public static PermissionModule_ProvidePermissionManagerFactoryFactory create(
            Provider<Context> contextProvider) {
        return new PermissionModule_ProvidePermissionManagerFactoryFactory(contextProvider);
    }

    /**
     * Static path used by get and usable directly with a Context; the object returned here is
     * itself the factory type nested in PermissionModule.
     */
    public static PermissionModule.PermissionManagerFactory providePermissionManagerFactory(Context context) {
        return Preconditions.checkNotNullFromProvides(PermissionModule.INSTANCE.providePermissionManagerFactory(context));
    }
}
