/*
 * Creates FavoritePlansViewModel objects for Dagger from two providers, one for a Context and one
 * for FavoriteRepository. get reads both providers and passes the values to newInstance, which
 * invokes the constructor.
 */
package com.evdanex.roadtravel.ui.activities.favorite;

import android.content.Context;

import com.evdanex.roadtravel.ui.activities.favorite.repository.FavoriteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FavoritePlansViewModel_Factory implements Factory<FavoritePlansViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private FavoritePlansViewModel_Factory(Provider<Context> contextProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
  }

  @Override
  public FavoritePlansViewModel get() {
    // Both providers are asked again on each call, and a new view model is built every time, so
    // repeated get calls never reuse an instance.
    return newInstance(contextProvider.get(), favoriteRepositoryProvider.get());
  }

  public static FavoritePlansViewModel_Factory create(Provider<Context> contextProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    return new FavoritePlansViewModel_Factory(contextProvider, favoriteRepositoryProvider);
  }

  /**
   * Static path used when both the context and the repository are already available. Argument
   * order follows the constructor.
   */
  public static FavoritePlansViewModel newInstance(Context context,
      FavoriteRepository favoriteRepository) {
    return new FavoritePlansViewModel(context, favoriteRepository);
  }
}
