/*
 * Creates DetailViewModel objects for the class-keyed ViewModel map that
 * DetailViewModel_HiltModules.BindsModule fills. Each get() pulls a SavedStateHandle, the
 * recording repository, a RecordingDao and a Context from the stored Providers and passes them in
 * constructor order. The view model thus receives both the repository and direct DAO access.
 */
package com.norratra.app.ui.screen;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.norratra.core.data.db.RecordingDao;
import com.norratra.core.model.RecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DetailViewModel_Factory implements Factory<DetailViewModel> {
  /**
   * Hilt's ViewModel component supplies a SavedStateHandle per ViewModel, so each DetailViewModel
   * gets its own handle and not a shared one.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<RecordingRepository> repositoryProvider;

  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<Context> contextProvider;

  public DetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingDao> recordingDaoProvider, Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.recordingDaoProvider = recordingDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DetailViewModel get() {
    // Every call builds a new DetailViewModel; keeping one instance across configuration changes
    // is left to the ViewModel store, not this factory.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), recordingDaoProvider.get(), contextProvider.get());
  }

  public static DetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingDao> recordingDaoProvider, Provider<Context> contextProvider) {
    return new DetailViewModel_Factory(savedStateHandleProvider, repositoryProvider, recordingDaoProvider, contextProvider);
  }

  public static DetailViewModel newInstance(SavedStateHandle savedStateHandle,
      RecordingRepository repository, RecordingDao recordingDao, Context context) {
    return new DetailViewModel(savedStateHandle, repository, recordingDao, context);
  }
}
