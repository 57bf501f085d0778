/*
 * Supplies HomeViewModel objects to Dagger: create stores a Context provider and a
 * FavoriteRepository provider, and get pulls one value from each, Context first, then hands both
 * to newInstance, which runs the HomeViewModel constructor.
 */
package com.evdanex.roadtravel.ui.fragments.home;

import android.content.Context;

import com.evdanex.roadtravel.data.repository.FavoriteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private HomeViewModel_Factory(Provider<Context> contextProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Both providers are read on every call and newInstance always constructs, so each get returns
    // a distinct HomeViewModel.
    return newInstance(contextProvider.get(), favoriteRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    return new HomeViewModel_Factory(contextProvider, favoriteRepositoryProvider);
  }

  /**
   * Lets callers that already hold both dependencies skip the providers.
   */
  public static HomeViewModel newInstance(Context context,
      FavoriteRepository favoriteRepository) {
    return new HomeViewModel(context, favoriteRepository);
  }
}
