/*
 * Supplies ImageManager to the Dagger graph. get reads a Context from the provider that create
 * wrapped and passes it to the static provideImageManager. That method delegates to the
 * ImageModule singleton and fails on a null result.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;
import com.evdanex.roadtravel.basiclibrary.image.ImageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ImageModule_ProvideImageManagerFactory implements Factory<ImageManager> {
    private final Provider<Context> contextProvider;

    private ImageModule_ProvideImageManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ImageManager get() {
        return provideImageManager(contextProvider.get());
    }

    public static ImageModule_ProvideImageManagerFactory create(Provider<Context> contextProvider) {
        return new ImageModule_ProvideImageManagerFactory(contextProvider);
    }

    public static ImageManager provideImageManager(Context context) {
        // The static form lets generated components call the module directly without building a
        // factory; the null check still applies.
        return Preconditions.checkNotNullFromProvides(ImageModule.INSTANCE.provideImageManager(context));
    }
}
