/*
 * Supplies MessageViewModel objects to Dagger; with no dependencies, create returns one shared
 * factory held by InstanceHolder, while get builds a new view model on each call.
 */
package com.evdanex.roadtravel.ui.fragments.message;

import dagger.internal.Factory;

public final class MessageViewModel_Factory implements Factory<MessageViewModel> {
  @Override
  public MessageViewModel get() {
    return newInstance();
  }

  public static MessageViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MessageViewModel newInstance() {
    return new MessageViewModel();
  }

  /**
   * The holder class delays creating the shared factory until create first touches it.
   */
  private static final class InstanceHolder {
    static final MessageViewModel_Factory INSTANCE = new MessageViewModel_Factory();
  }
}
