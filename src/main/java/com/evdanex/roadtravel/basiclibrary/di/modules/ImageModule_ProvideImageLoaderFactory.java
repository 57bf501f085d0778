/*
 * Supplies Coil's ImageLoader to the Dagger graph. get takes a fresh Context from the wrapped
 * provider and forwards it through the static provideImageLoader to the ImageModule singleton. A
 * null result is rejected.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;
import coil3.ImageLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ImageModule_ProvideImageLoaderFactory implements Factory<ImageLoader> {
    private final Provider<Context> contextProvider;

    private ImageModule_ProvideImageLoaderFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ImageLoader get() {
        // Each call goes back to the module, so whether callers share one loader depends on
        // ImageModule or the component's scoping, not on this factory.
        return provideImageLoader(contextProvider.get());
    }

    public static ImageModule_ProvideImageLoaderFactory create(Provider<Context> contextProvider) {
        return new ImageModule_ProvideImageLoaderFactory(contextProvider);
    }

    public static ImageLoader provideImageLoader(Context context) {
        return Preconditions.checkNotNullFromProvides(ImageModule.INSTANCE.provideImageLoader(context));
    }
}
