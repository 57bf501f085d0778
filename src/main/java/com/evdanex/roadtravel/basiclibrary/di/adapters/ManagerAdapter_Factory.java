/*
 * Assembles a ManagerAdapter from fourteen dependencies for Dagger. create stores one Provider per
 * dependency. Each get call then pulls a value from every provider and passes them, in a fixed
 * order, to newInstance, which hands them straight to the ManagerAdapter constructor. The factory
 * keeps no adapter or dependency of its own, so whether repeated get calls share objects depends
 * only on what each provider returns. Adding, removing or reordering a ManagerAdapter constructor
 * parameter means changing the fields, the private constructor, create, get and newInstance
 * together, because all five list the dependencies by position.
 */
package com.evdanex.roadtravel.basiclibrary.di.adapters;

import android.content.Context;

import coil3.ImageLoader;

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager;
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository;
import com.evdanex.roadtravel.basiclibrary.di.HiltConfig;
import com.evdanex.roadtravel.basiclibrary.di.modules.PermissionModule;
import com.evdanex.roadtravel.basiclibrary.image.ImageManager;
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager;
import com.evdanex.roadtravel.basiclibrary.logger.LogManager;
import com.evdanex.roadtravel.basiclibrary.network.ApiService;
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager;
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager;
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ManagerAdapter_Factory implements Factory<ManagerAdapter> {
    /**
     * One provider per constructor argument, held for the factory's lifetime and read again on
     * every get call.
     */
    private final Provider<Context> contextProvider;

    private final Provider<HiltConfig> hiltConfigProvider;

    private final Provider<LogManager> logManagerProvider;

    private final Provider<NetworkManager> networkManagerProvider;

    private final Provider<DataStoreManager> dataStoreManagerProvider;

    private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

    private final Provider<ImageManager> imageManagerProvider;

    private final Provider<ImageLoader> imageLoaderProvider;

    private final Provider<PaymentManager> paymentManagerProvider;

    private final Provider<PaymentRepository> paymentRepositoryProvider;

    private final Provider<PermissionModule.PermissionManagerFactory> permissionManagerFactoryProvider;

    /**
     * Supplies the LocationManager that newInstance receives as its locationService argument.
     */
    private final Provider<LocationManager> locationServiceProvider;

    private final Provider<Retrofit> retrofitProvider;

    private final Provider<ApiService> apiServiceProvider;

    /**
     * Private, so instances come only through create. It only stores the providers and calls none
     * of them, so no dependency is built until get runs.
     */
    private ManagerAdapter_Factory(Provider<Context> contextProvider,
            Provider<HiltConfig> hiltConfigProvider, Provider<LogManager> logManagerProvider,
            Provider<NetworkManager> networkManagerProvider,
            Provider<DataStoreManager> dataStoreManagerProvider,
            Provider<DataStoreRepository> dataStoreRepositoryProvider,
            Provider<ImageManager> imageManagerProvider, Provider<ImageLoader> imageLoaderProvider,
            Provider<PaymentManager> paymentManagerProvider,
            Provider<PaymentRepository> paymentRepositoryProvider,
            Provider<PermissionModule.PermissionManagerFactory> permissionManagerFactoryProvider,
            Provider<LocationManager> locationServiceProvider, Provider<Retrofit> retrofitProvider,
            Provider<ApiService> apiServiceProvider) {
        this.contextProvider = contextProvider;
        this.hiltConfigProvider = hiltConfigProvider;
        this.logManagerProvider = logManagerProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.dataStoreManagerProvider = dataStoreManagerProvider;
        this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
        this.imageManagerProvider = imageManagerProvider;
        this.imageLoaderProvider = imageLoaderProvider;
        this.paymentManagerProvider = paymentManagerProvider;
        this.paymentRepositoryProvider = paymentRepositoryProvider;
        this.permissionManagerFactoryProvider = permissionManagerFactoryProvider;
        this.locationServiceProvider = locationServiceProvider;
        this.retrofitProvider = retrofitProvider;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public ManagerAdapter get() {
        // Each call resolves all fourteen providers, left to right in constructor order, before
        // any ManagerAdapter exists. If any provider throws, no adapter is created. Because
        // providers are read fresh on every call, a provider that caches its value yields the same
        // object each time, while one that does not yields a new object.
        return newInstance(contextProvider.get(), hiltConfigProvider.get(), logManagerProvider.get(), networkManagerProvider.get(), dataStoreManagerProvider.get(), dataStoreRepositoryProvider.get(), imageManagerProvider.get(), imageLoaderProvider.get(), paymentManagerProvider.get(), paymentRepositoryProvider.get(), permissionManagerFactoryProvider.get(), locationServiceProvider.get(), retrofitProvider.get(), apiServiceProvider.get());
    }

    /**
     * Static entry point that wraps the providers without resolving any of them. The argument
     * order must match the private constructor exactly, since every parameter is passed by
     * position.
     */
    public static ManagerAdapter_Factory create(Provider<Context> contextProvider,
            Provider<HiltConfig> hiltConfigProvider, Provider<LogManager> logManagerProvider,
            Provider<NetworkManager> networkManagerProvider,
            Provider<DataStoreManager> dataStoreManagerProvider,
            Provider<DataStoreRepository> dataStoreRepositoryProvider,
            Provider<ImageManager> imageManagerProvider, Provider<ImageLoader> imageLoaderProvider,
            Provider<PaymentManager> paymentManagerProvider,
            Provider<PaymentRepository> paymentRepositoryProvider,
            Provider<PermissionModule.PermissionManagerFactory> permissionManagerFactoryProvider,
            Provider<LocationManager> locationServiceProvider, Provider<Retrofit> retrofitProvider,
            Provider<ApiService> apiServiceProvider) {
        return new ManagerAdapter_Factory(contextProvider, hiltConfigProvider, logManagerProvider, networkManagerProvider, dataStoreManagerProvider, dataStoreRepositoryProvider, imageManagerProvider, imageLoaderProvider, paymentManagerProvider, paymentRepositoryProvider, permissionManagerFactoryProvider, locationServiceProvider, retrofitProvider, apiServiceProvider);
    }

    /**
     * Builds a ManagerAdapter directly from values that are already resolved, bypassing the
     * providers. get delegates here, so any change to how the adapter is constructed belongs in
     * this one method.
     */
    public static ManagerAdapter newInstance(Context context, HiltConfig hiltConfig,
            LogManager logManager, NetworkManager networkManager, DataStoreManager dataStoreManager,
            DataStoreRepository dataStoreRepository, ImageManager imageManager,
            ImageLoader imageLoader, PaymentManager paymentManager,
            PaymentRepository paymentRepository,
            PermissionModule.PermissionManagerFactory permissionManagerFactory, LocationManager locationService,
            Retrofit retrofit, ApiService apiService) {
        return new ManagerAdapter(context, hiltConfig, logManager, networkManager, dataStoreManager, dataStoreRepository, imageManager, imageLoader, paymentManager, paymentRepository, permissionManagerFactory, locationService, retrofit, apiService);
    }
}
