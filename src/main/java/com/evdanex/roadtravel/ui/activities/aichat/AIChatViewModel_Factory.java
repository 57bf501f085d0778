/*
 * Builds AIChatViewModel instances for Dagger from a Context provider and a ChatRepository
 * provider, both passed to create(). Each get() reads both providers and hands their values to
 * newInstance, which calls the view model constructor.
 */
package com.evdanex.roadtravel.ui.activities.aichat;

import android.content.Context;

import com.evdanex.roadtravel.ui.activities.aichat.repository.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AIChatViewModel_Factory implements Factory<AIChatViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private AIChatViewModel_Factory(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public AIChatViewModel get() {
    // The providers are read on every get() rather than once in create(), so whether instances
    // share a context or a repository depends on the providers passed in.
    return newInstance(contextProvider.get(), chatRepositoryProvider.get());
  }

  public static AIChatViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new AIChatViewModel_Factory(contextProvider, chatRepositoryProvider);
  }

  // Lets a caller that already holds both values build the view model without making a factory.
  public static AIChatViewModel newInstance(Context context, ChatRepository chatRepository) {
    return new AIChatViewModel(context, chatRepository);
  }
}
