/*
 * Builds HomeViewModel from the recording repository and a StartupRecoveryUseCase. Both Providers
 * are kept at construction and resolved on each get(). Since the use case needs a finalizer and a
 * registry, making a HomeViewModel can build that whole chain of objects.
 */
package com.norratra.app.ui.screen;

import com.norratra.app.recording.StartupRecoveryUseCase;
import com.norratra.core.model.RecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<RecordingRepository> repositoryProvider;

  private final Provider<StartupRecoveryUseCase> startupRecoveryUseCaseProvider;

  public HomeViewModel_Factory(Provider<RecordingRepository> repositoryProvider,
      Provider<StartupRecoveryUseCase> startupRecoveryUseCaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.startupRecoveryUseCaseProvider = startupRecoveryUseCaseProvider;
  }

  @Override
  public HomeViewModel get() {
    // The repository is resolved before the use case; changing HomeViewModel's constructor means
    // updating this call and newInstance together.
    return newInstance(repositoryProvider.get(), startupRecoveryUseCaseProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<RecordingRepository> repositoryProvider,
      Provider<StartupRecoveryUseCase> startupRecoveryUseCaseProvider) {
    return new HomeViewModel_Factory(repositoryProvider, startupRecoveryUseCaseProvider);
  }

  public static HomeViewModel newInstance(RecordingRepository repository,
      StartupRecoveryUseCase startupRecoveryUseCase) {
    return new HomeViewModel(repository, startupRecoveryUseCase);
  }
}
