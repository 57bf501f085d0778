/*
 * Builds FavoritePagingSource objects for Dagger: create stores a provider of FavoriteRepository,
 * and get fetches a repository from it and passes it to newInstance, which calls the constructor.
 */
package com.evdanex.roadtravel.ui.activities.favorite;

import com.evdanex.roadtravel.ui.activities.favorite.repository.FavoriteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FavoritePagingSource_Factory implements Factory<FavoritePagingSource> {
  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private FavoritePagingSource_Factory(Provider<FavoriteRepository> favoriteRepositoryProvider) {
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
  }

  @Override
  public FavoritePagingSource get() {
    // newInstance always constructs, so every get yields a separate paging source, even when the
    // repository provider hands back a shared instance.
    return newInstance(favoriteRepositoryProvider.get());
  }

  public static FavoritePagingSource_Factory create(
      Provider<FavoriteRepository> favoriteRepositoryProvider) {
    return new FavoritePagingSource_Factory(favoriteRepositoryProvider);
  }

  /**
   * Builds a paging source from a repository the caller supplies, bypassing the provider.
   */
  public static FavoritePagingSource newInstance(FavoriteRepository favoriteRepository) {
    return new FavoritePagingSource(favoriteRepository);
  }
}
