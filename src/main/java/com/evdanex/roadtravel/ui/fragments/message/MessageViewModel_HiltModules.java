/*
 * Registers MessageViewModel in Hilt's ViewModel maps through two Dagger modules that share one
 * lazy class key: BindsModule maps that key to the MessageViewModel instance typed as ViewModel,
 * while KeyModule adds the same key with the value true to the key-set map.
 */
package com.evdanex.roadtravel.ui.fragments.message;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MessageViewModel_HiltModules {
  private MessageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MessageViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MessageViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MessageViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
