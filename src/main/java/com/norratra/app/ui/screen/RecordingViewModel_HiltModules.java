/*
 * Ties RecordingViewModel into Hilt's ViewModel creation. BindsModule binds the injected instance
 * into the class-keyed ViewModel map of the ViewModel component. KeyModule contributes the same
 * class key to a key set in the activity-retained component. Each of the two keys names
 * RecordingViewModel.class.
 */
package com.norratra.app.ui.screen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingViewModel_HiltModules {
  private RecordingViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RecordingViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * RecordingViewModel_HiltModules_KeyModule_ProvideFactory calls this method, so its value
     * reaches the graph from this one place.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
