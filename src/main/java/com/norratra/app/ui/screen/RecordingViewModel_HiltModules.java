package com.norratra.app.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers RecordingViewModel under its class key in both the ViewModel map and the key-presence
 * map.
 */
public final class RecordingViewModel_HiltModules {
  private RecordingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The LazyClassKey defers loading RecordingViewModel until its map entry is actually
     * requested.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    public abstract ViewModel binds(RecordingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always true; the map entry's key, not this value, records that the view model exists.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
