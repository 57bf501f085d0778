/*
 * Base class that injects FavoritePlansActivity once its context is available. The constructor
 * registers a listener, the listener calls inject, and inject gets the component and passes the
 * activity to injectFavoritePlansActivity.
 */
package com.evdanex.roadtravel.ui.activities.favorite;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_FavoritePlansActivity extends BaseActivity {
  /**
   * Set before the component is used, so a later call to inject is ignored and fields are never
   * injected twice.
   */
  private boolean injected = false;

  Hilt_FavoritePlansActivity() {
    super();
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Defers injection to the context-available callback instead of doing it inside the
    // constructor.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    if (!injected) {
      injected = true;
      // The casts require this object to implement GeneratedComponentManagerHolder and its
      // component to implement FavoritePlansActivity_GeneratedInjector. If either is missing, a
      // ClassCastException is thrown.
      FavoritePlansActivity_GeneratedInjector _injector = ((FavoritePlansActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent());
      ((FavoritePlansActivity_GeneratedInjector) _injector).injectFavoritePlansActivity(((FavoritePlansActivity) UnsafeCasts.<FavoritePlansActivity>unsafeCast(this)));
    }
  }
}
