/*
 * Builds UserInfoRepository objects for Dagger: create wraps an ApiService provider, and each get
 * asks that provider for an ApiService and passes it to newInstance, which calls the
 * UserInfoRepository constructor.
 */
package com.evdanex.roadtravel.ui.fragments.profile.repository;

import com.evdanex.roadtravel.basiclibrary.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UserInfoRepository_Factory implements Factory<UserInfoRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private UserInfoRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public UserInfoRepository get() {
    // The provider is read on every call and newInstance always constructs, so each get yields a
    // new repository object.
    return newInstance(apiServiceProvider.get());
  }

  public static UserInfoRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new UserInfoRepository_Factory(apiServiceProvider);
  }

  public static UserInfoRepository newInstance(ApiService apiService) {
    return new UserInfoRepository(apiService);
  }
}
