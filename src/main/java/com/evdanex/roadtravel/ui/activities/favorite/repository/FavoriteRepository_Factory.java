/*
 * Builds FavoriteRepository objects for Dagger: create keeps a provider of ApiService, and each
 * get call asks it for an ApiService and passes it to newInstance.
 */
package com.evdanex.roadtravel.ui.activities.favorite.repository;

import com.evdanex.roadtravel.basiclibrary.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FavoriteRepository_Factory implements Factory<FavoriteRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private FavoriteRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public FavoriteRepository get() {
    // Whether repositories share an ApiService depends on the provider's scope, but each call
    // still constructs a new repository.
    return newInstance(apiServiceProvider.get());
  }

  public static FavoriteRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new FavoriteRepository_Factory(apiServiceProvider);
  }

  public static FavoriteRepository newInstance(ApiService apiService) {
    return new FavoriteRepository(apiService);
  }
}
