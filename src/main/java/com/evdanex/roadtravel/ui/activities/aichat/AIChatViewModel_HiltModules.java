/*
 * Registers AIChatViewModel with Hilt's view model lookup through two modules. BindsModule puts
 * the view model into the HiltViewModelMap under a lazy class key. KeyModule adds the same class
 * key to the map's key set, so the class can be recognised without creating the view model.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "deprecation"
})
public final class AIChatViewModel_HiltModules {
  private AIChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AIChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AIChatViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AIChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is the same for every call; only the class key attached to this entry
      // distinguishes it.
      return true;
    }
  }
}
