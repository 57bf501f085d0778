/*
 * Builds PlanRepository objects for Dagger: create wraps an ApiService provider, and each get asks
 * that provider for an ApiService and passes it to newInstance, which calls the PlanRepository
 * constructor.
 */
package com.evdanex.roadtravel.ui.activities.plan.repository;

import com.evdanex.roadtravel.basiclibrary.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlanRepository_Factory implements Factory<PlanRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private PlanRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public PlanRepository get() {
    // The provider is read on every call and newInstance always constructs, so each get yields a
    // new repository.
    return newInstance(apiServiceProvider.get());
  }

  public static PlanRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new PlanRepository_Factory(apiServiceProvider);
  }

  public static PlanRepository newInstance(ApiService apiService) {
    return new PlanRepository(apiService);
  }
}
