/*
 * Supplies LocationManager to the Dagger graph. get pulls a Context from the provider given to
 * create and hands it to the static provideLocationManager, which calls the LocationModule
 * singleton.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class LocationModule_ProvideLocationManagerFactory implements Factory<LocationManager> {
    /**
     * Held as a provider rather than a Context, so the Context is resolved on each get, not when
     * the factory is built.
     */
    private final Provider<Context> contextProvider;

    private LocationModule_ProvideLocationManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public LocationManager get() {
        return provideLocationManager(contextProvider.get());
    }

    public static LocationModule_ProvideLocationManagerFactory create(Provider<Context> contextProvider) {
        return new LocationModule_ProvideLocationManagerFactory(contextProvider);
    }

    public static LocationManager provideLocationManager(Context context) {
        // Throws instead of returning null when the module gives null.
        return Preconditions.checkNotNullFromProvides(LocationModule.INSTANCE.provideLocationManager(context));
    }
}
