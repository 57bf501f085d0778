/*
 * Obtains a PaymentManager from the PaymentModule singleton for Dagger. create stores a Context
 * provider. Each get call resolves a Context and forwards it to providePaymentManager, which asks
 * the module for the manager and throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import android.content.Context;

import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PaymentModule_ProvidePaymentManagerFactory implements Factory<PaymentManager> {
    private final Provider<Context> contextProvider;

    private PaymentModule_ProvidePaymentManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public PaymentManager get() {
        return providePaymentManager(contextProvider.get());
    }

    public static PaymentModule_ProvidePaymentManagerFactory create(
            Provider<Context> contextProvider) {
        return new PaymentModule_ProvidePaymentManagerFactory(contextProvider);
    }

    /**
     * Static path used by get and available to callers that already hold a Context; each call
     * reaches the module anew.
     */
    public static PaymentManager providePaymentManager(Context context) {
        return Preconditions.checkNotNullFromProvides(PaymentModule.INSTANCE.providePaymentManager(context));
    }
}
