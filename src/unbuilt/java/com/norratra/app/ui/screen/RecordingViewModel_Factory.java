/*
 * Creates RecordingViewModel objects, the entries that RecordingViewModel_HiltModules binds into
 * the ViewModel map. It keeps Providers for a SavedStateHandle, a Recorder, a RealtimeTranscriber,
 * the recording repository, a RecordingSessionFinalizer, an AudioFocusController, the
 * ActiveRecordingRegistry and a Context. Each get() resolves all eight in constructor order and
 * passes them to newInstance.
 */
package com.norratra.app.ui.screen;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.norratra.app.recording.ActiveRecordingRegistry;
import com.norratra.app.recording.AudioFocusController;
import com.norratra.app.recording.RecordingSessionFinalizer;
import com.norratra.core.model.RealtimeTranscriber;
import com.norratra.core.model.Recorder;
import com.norratra.core.model.RecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingViewModel_Factory implements Factory<RecordingViewModel> {
  /**
   * A SavedStateHandle comes from Hilt's ViewModel component per ViewModel, like the one
   * DetailViewModel_Factory receives.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Recorder> recorderProvider;

  private final Provider<RealtimeTranscriber> transcriberProvider;

  private final Provider<RecordingRepository> repositoryProvider;

  /**
   * StartupRecoveryUseCase also takes a RecordingSessionFinalizer and an ActiveRecordingRegistry.
   * Whether this view model and the use case share those objects depends on their scopes in the
   * component, not on this factory.
   */
  private final Provider<RecordingSessionFinalizer> finalizerProvider;

  private final Provider<AudioFocusController> audioFocusControllerProvider;

  private final Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only references are stored here, so none of the eight dependencies is created until get()
   * runs.
   */
  public RecordingViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Recorder> recorderProvider, Provider<RealtimeTranscriber> transcriberProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSessionFinalizer> finalizerProvider,
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider,
      Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.recorderProvider = recorderProvider;
    this.transcriberProvider = transcriberProvider;
    this.repositoryProvider = repositoryProvider;
    this.finalizerProvider = finalizerProvider;
    this.audioFocusControllerProvider = audioFocusControllerProvider;
    this.activeRecordingRegistryProvider = activeRecordingRegistryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingViewModel get() {
    // Each call resolves every Provider once more, producing a new view model whose unscoped
    // dependencies are fresh objects. The argument order must match RecordingViewModel's
    // constructor; since several arguments are interfaces, keeping the order is the maintainer's
    // job whenever a parameter is added or moved.
    return newInstance(savedStateHandleProvider.get(), recorderProvider.get(), transcriberProvider.get(), repositoryProvider.get(), finalizerProvider.get(), audioFocusControllerProvider.get(), activeRecordingRegistryProvider.get(), contextProvider.get());
  }

  public static RecordingViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Recorder> recorderProvider,
      Provider<RealtimeTranscriber> transcriberProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSessionFinalizer> finalizerProvider,
      Provider<AudioFocusController> audioFocusControllerProvider,
      Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider,
      Provider<Context> contextProvider) {
    // This factory holds eight Providers, so each call makes a new factory instead of reusing a
    // shared one.
    return new RecordingViewModel_Factory(savedStateHandleProvider, recorderProvider, transcriberProvider, repositoryProvider, finalizerProvider, audioFocusControllerProvider, activeRecordingRegistryProvider, contextProvider);
  }

  public static RecordingViewModel newInstance(SavedStateHandle savedStateHandle, Recorder recorder,
      RealtimeTranscriber transcriber, RecordingRepository repository,
      RecordingSessionFinalizer finalizer, AudioFocusController audioFocusController,
      ActiveRecordingRegistry activeRecordingRegistry, Context context) {
    // This builds the view model from dependencies already in hand, without Provider wrappers.
    return new RecordingViewModel(savedStateHandle, recorder, transcriber, repository, finalizer, audioFocusController, activeRecordingRegistry, context);
  }
}
