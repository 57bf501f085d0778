/*
 * Obtains a LogManager from the LoggerModule singleton for Dagger. create stores a Context
 * provider. Each get call resolves a Context and passes it to provideLogManager, which calls the
 * module and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import com.evdanex.roadtravel.basiclibrary.logger.LogManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class LoggerModule_ProvideLogManagerFactory implements Factory<LogManager> {
    private final Provider<Context> contextProvider;

    private LoggerModule_ProvideLogManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public LogManager get() {
        return provideLogManager(contextProvider.get());
    }

    public static LoggerModule_ProvideLogManagerFactory create(Provider<Context> contextProvider) {
        return new LoggerModule_ProvideLogManagerFactory(contextProvider);
    }

    /**
     * Static, so a caller that already has a Context can reach the module directly; the null check
     * still applies on this path.
     */
    public static LogManager provideLogManager(Context context) {
        return Preconditions.checkNotNullFromProvides(LoggerModule.INSTANCE.provideLogManager(context));
    }
}
