/*
 * Runs ProfileFragment's member injection at most once per instance: inject() fetches this
 * fragment's generated component, casts it to ProfileFragment_GeneratedInjector and passes it this
 * fragment cast to ProfileFragment.
 */
package com.evdanex.roadtravel.ui.fragments.profile;

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_ProfileFragment extends BaseFragment {
  private boolean injected = false;

  Hilt_ProfileFragment() {
    super();
  }

  @Override
  protected void inject() {
    // BaseFragment's attach calls inject(); this flag skips later calls.
    if (!injected) {
      injected = true;
      ((ProfileFragment_GeneratedInjector) ((GeneratedComponentManagerHolder) this).generatedComponent()).injectProfileFragment(UnsafeCasts.<ProfileFragment>unsafeCast(this));
    }
  }
}
