/*
 * Declares the single method through which a ProfileFragment receives its dependencies.
 */
package com.evdanex.roadtravel.ui.fragments.profile;

public interface ProfileFragment_GeneratedInjector {
  void injectProfileFragment(ProfileFragment profileFragment);
}
