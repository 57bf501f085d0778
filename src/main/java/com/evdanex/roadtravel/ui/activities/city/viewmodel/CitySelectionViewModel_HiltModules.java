/*
 * Registers CitySelectionViewModel with Hilt's view model map through two Dagger modules that
 * share one lazy class key.
 */
package com.evdanex.roadtravel.ui.activities.city.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CitySelectionViewModel_HiltModules {
  private CitySelectionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps the view model class key to the injected CitySelectionViewModel so it can be looked up
     * as a plain ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CitySelectionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CitySelectionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same class key to Hilt's key set. The value true only marks the entry, because the
     * key is what records the view model.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CitySelectionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
