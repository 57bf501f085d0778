/*
 * Supplies ProfileViewModel objects to Dagger: create stores a Context provider and a
 * UserInfoRepository provider, and get pulls one value from each, Context first, then hands both
 * to newInstance, which runs the ProfileViewModel constructor.
 */
package com.evdanex.roadtravel.ui.fragments.profile;

import android.content.Context;

import com.evdanex.roadtravel.ui.fragments.profile.repository.UserInfoRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<UserInfoRepository> userInfoRepositoryProvider;

  private ProfileViewModel_Factory(Provider<Context> contextProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.userInfoRepositoryProvider = userInfoRepositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Both providers are read on every call and newInstance always constructs, so each get returns
    // a distinct ProfileViewModel.
    return newInstance(contextProvider.get(), userInfoRepositoryProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<Context> contextProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider) {
    return new ProfileViewModel_Factory(contextProvider, userInfoRepositoryProvider);
  }

  /**
   * Lets callers that already hold a Context and a UserInfoRepository skip the providers entirely.
   */
  public static ProfileViewModel newInstance(Context context,
      UserInfoRepository userInfoRepository) {
    return new ProfileViewModel(context, userInfoRepository);
  }
}
