/*
 * Builds CitiesRepository objects for Dagger: create keeps a provider of ApiService, and each get
 * call asks that provider for an ApiService and passes it to newInstance.
 */
package com.evdanex.roadtravel.ui.activities.city.repository;

import com.evdanex.roadtravel.basiclibrary.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CitiesRepository_Factory implements Factory<CitiesRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private CitiesRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public CitiesRepository get() {
    return newInstance(apiServiceProvider.get());
  }

  public static CitiesRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new CitiesRepository_Factory(apiServiceProvider);
  }

  /**
   * Calls the constructor directly, so it can be used when an ApiService is already in hand.
   */
  public static CitiesRepository newInstance(ApiService apiService) {
    return new CitiesRepository(apiService);
  }
}
