/*
 * Exposes RecordingViewModel_HiltModules.KeyModule's boolean key-set entry as a Dagger Factory.
 * Only one factory instance exists, reached through create(), and get() boxes the boolean that
 * provide() returns.
 */
package com.norratra.app.ui.screen;

import dagger.internal.Factory;

public final class RecordingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // This delegates instead of returning a literal, so the value is defined only in
    // KeyModule.provide().
    return RecordingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RecordingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
