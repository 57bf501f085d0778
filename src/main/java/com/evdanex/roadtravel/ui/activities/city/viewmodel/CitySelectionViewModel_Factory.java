/*
 * Creates CitySelectionViewModel objects for Dagger: create stores a provider of CitiesRepository,
 * and get asks that provider for a repository and hands it to newInstance, which calls the
 * constructor.
 */
package com.evdanex.roadtravel.ui.activities.city.viewmodel;

import com.evdanex.roadtravel.ui.activities.city.repository.CitiesRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CitySelectionViewModel_Factory implements Factory<CitySelectionViewModel> {
  private final Provider<CitiesRepository> citiesRepositoryProvider;

  private CitySelectionViewModel_Factory(
      Provider<CitiesRepository> citiesRepositoryProvider) {
    this.citiesRepositoryProvider = citiesRepositoryProvider;
  }

  @Override
  public CitySelectionViewModel get() {
    // The provider is queried on every call and newInstance always constructs, so each get returns
    // a new view model.
    return newInstance(citiesRepositoryProvider.get());
  }

  public static CitySelectionViewModel_Factory create(
      Provider<CitiesRepository> citiesRepositoryProvider) {
    return new CitySelectionViewModel_Factory(citiesRepositoryProvider);
  }

  /**
   * Skips the provider and builds the view model from a repository the caller supplies.
   */
  public static CitySelectionViewModel newInstance(CitiesRepository citiesRepository) {
    return new CitySelectionViewModel(citiesRepository);
  }
}
