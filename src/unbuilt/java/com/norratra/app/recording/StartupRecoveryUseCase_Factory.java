/*
 * Builds StartupRecoveryUseCase objects from a Context, the recording repository, a
 * RecordingSessionFinalizer and the ActiveRecordingRegistry. Each dependency's Provider is stored
 * when the factory is built. Each get() resolves all four, in constructor order, and hands them to
 * newInstance. Because the finalizer and registry are Dagger-provided types, their own factories
 * run when these Providers are asked, so requesting a use case can build a finalizer with all
 * eight of its dependencies.
 */
package com.norratra.app.recording;

import android.content.Context;

import com.norratra.core.model.RecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StartupRecoveryUseCase_Factory implements Factory<StartupRecoveryUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingRepository> repositoryProvider;

  private final Provider<RecordingSessionFinalizer> finalizerProvider;

  /**
   * RecordingViewModel_Factory depends on the same ActiveRecordingRegistry type; the binding's
   * scope decides whether the two consumers see one registry or separate ones.
   */
  private final Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider;

  public StartupRecoveryUseCase_Factory(Provider<Context> contextProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSessionFinalizer> finalizerProvider,
      Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.finalizerProvider = finalizerProvider;
    this.activeRecordingRegistryProvider = activeRecordingRegistryProvider;
  }

  @Override
  public StartupRecoveryUseCase get() {
    // The order is context, repository, finalizer, registry, matching StartupRecoveryUseCase's
    // constructor; a mismatch here is a compile error only when the swapped types differ.
    return newInstance(contextProvider.get(), repositoryProvider.get(), finalizerProvider.get(), activeRecordingRegistryProvider.get());
  }

  public static StartupRecoveryUseCase_Factory create(Provider<Context> contextProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSessionFinalizer> finalizerProvider,
      Provider<ActiveRecordingRegistry> activeRecordingRegistryProvider) {
    return new StartupRecoveryUseCase_Factory(contextProvider, repositoryProvider, finalizerProvider, activeRecordingRegistryProvider);
  }

  public static StartupRecoveryUseCase newInstance(Context context,
      RecordingRepository repository, RecordingSessionFinalizer finalizer,
      ActiveRecordingRegistry activeRecordingRegistry) {
    return new StartupRecoveryUseCase(context, repository, finalizer, activeRecordingRegistry);
  }
}
