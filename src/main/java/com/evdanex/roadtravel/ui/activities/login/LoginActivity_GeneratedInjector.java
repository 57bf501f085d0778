/*
 * Declares the single call through which Hilt_LoginActivity.inject has the component fill a
 * LoginActivity's injected members.
 */
package com.evdanex.roadtravel.ui.activities.login;

public interface LoginActivity_GeneratedInjector {
  void injectLoginActivity(LoginActivity loginActivity);
}
