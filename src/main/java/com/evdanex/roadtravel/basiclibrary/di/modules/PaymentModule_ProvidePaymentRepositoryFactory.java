/*
 * Obtains a PaymentRepository from the PaymentModule singleton for Dagger. create stores a Context
 * provider. Each get call resolves a Context and forwards it to providePaymentRepository, which
 * asks the module for the repository and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PaymentModule_ProvidePaymentRepositoryFactory implements Factory<PaymentRepository> {
    private final Provider<Context> contextProvider;

    private PaymentModule_ProvidePaymentRepositoryFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public PaymentRepository get() {
        return providePaymentRepository(contextProvider.get());
    }

    public static PaymentModule_ProvidePaymentRepositoryFactory create(
            Provider<Context> contextProvider) {
        return new PaymentModule_ProvidePaymentRepositoryFactory(contextProvider);
    }

    /**
     * Static path used by get and open to callers that already hold a Context; the module is
     * consulted on every call, and a null result always throws.
     */
    public static PaymentRepository providePaymentRepository(Context context) {
        return Preconditions.checkNotNullFromProvides(PaymentModule.INSTANCE.providePaymentRepository(context));
    }
}
