/*
 * Supplies a String from the TestModule singleton for Dagger and needs no inputs. create returns
 * one shared factory from a lazily loaded holder class, and each get call asks the module anew and
 * throws a NullPointerException if the module returns null.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TestModule_ProvideTestStringFactory implements Factory<String> {
  @Override
  public String get() {
    return provideTestString();
  }

  public static TestModule_ProvideTestStringFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideTestString() {
    return Preconditions.checkNotNullFromProvides(TestModule.INSTANCE.provideTestString());
  }

  private static final class InstanceHolder {
    static final TestModule_ProvideTestStringFactory INSTANCE = new TestModule_ProvideTestStringFactory();
  }
}
