/*
 * Sets the application's hiltConfig field. injectMembers pulls a value from the provider and hands
 * it to the static injectHiltConfig, which assigns the field directly.
 */
package com.evdanex.roadtravel.application;

import com.evdanex.roadtravel.basiclibrary.di.HiltConfig;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class RoadTravelApplication_MembersInjector implements MembersInjector<RoadTravelApplication> {
  private final Provider<HiltConfig> hiltConfigProvider;

  private RoadTravelApplication_MembersInjector(Provider<HiltConfig> hiltConfigProvider) {
    this.hiltConfigProvider = hiltConfigProvider;
  }

  @Override
  public void injectMembers(RoadTravelApplication instance) {
    // Asks the provider for a value on every call, then assigns it through the static helper.
    injectHiltConfig(instance, hiltConfigProvider.get());
  }

  public static MembersInjector<RoadTravelApplication> create(
      Provider<HiltConfig> hiltConfigProvider) {
    return new RoadTravelApplication_MembersInjector(hiltConfigProvider);
  }

  /**
   * Writes the field directly with no null check, so the field must be reachable from this
   * package.
   */
  public static void injectHiltConfig(RoadTravelApplication instance, HiltConfig hiltConfig) {
    instance.hiltConfig = hiltConfig;
  }
}
