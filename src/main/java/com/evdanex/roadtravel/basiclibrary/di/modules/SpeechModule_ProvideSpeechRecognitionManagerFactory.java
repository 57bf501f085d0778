/*
 * Obtains a SpeechRecognitionManager from the SpeechModule singleton for Dagger. create stores a
 * Context provider. Each get call resolves a Context and forwards it to
 * provideSpeechRecognitionManager, which asks the module for the manager and throws a
 * NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class SpeechModule_ProvideSpeechRecognitionManagerFactory implements
        Factory<SpeechRecognitionManager> {
    private final Provider<Context> contextProvider;

    private SpeechModule_ProvideSpeechRecognitionManagerFactory(
            Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public SpeechRecognitionManager get() {
        return provideSpeechRecognitionManager(contextProvider.get());
    }

    public static SpeechModule_ProvideSpeechRecognitionManagerFactory create(
            Provider<Context> contextProvider) {
        return new SpeechModule_ProvideSpeechRecognitionManagerFactory(contextProvider);
    }

    /**
     * Static path used by get and usable directly with a Context; every call asks the module
     * again, and a null result is rejected rather than returned.
     */
    public static SpeechRecognitionManager provideSpeechRecognitionManager(Context context) {
        return Preconditions.checkNotNullFromProvides(SpeechModule.INSTANCE.provideSpeechRecognitionManager(context));
    }
}
