/*
 * Serves as the base for AIChatActivity and injects its members once the activity's context
 * becomes available. The constructor registers a listener whose callback calls inject(). inject()
 * casts this activity to a component holder, gets its component, and passes the activity to
 * injectAIChatActivity.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.evdanex.roadtravel.ui.activities.aichat.ChatEventBaseComposeActivity;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_AIChatActivity extends ChatEventBaseComposeActivity {
  private boolean injected = false;

  Hilt_AIChatActivity() {
    // Registering in the constructor puts the listener in place before the context-available
    // callback can fire.
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    // The flag is set before injection runs, so any later call, whether from the listener or
    // another caller, does nothing.
    if (!injected) {
      injected = true;
      ((AIChatActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.<Object>unsafeCast(this)).generatedComponent()).injectAIChatActivity((AIChatActivity) UnsafeCasts.<Object>unsafeCast(this));
    }
  }
}
