/*
 * Registers FeedbackViewModel with Hilt's ViewModel maps in two parts. BindsModule puts the
 * injected FeedbackViewModel, typed as ViewModel, under its lazy class key. KeyModule adds the
 * same key to the key set. The ViewModel factory needs both entries to recognize and build this
 * ViewModel.
 */
package com.evdanex.roadtravel.ui.activities.feedback;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FeedbackViewModel_HiltModules {
  /**
   * Private because the outer class only groups the two nested modules.
   */
  private FeedbackViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FeedbackViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(FeedbackViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
