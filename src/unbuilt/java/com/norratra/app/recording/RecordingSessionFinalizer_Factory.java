/*
 * Creates RecordingSessionFinalizer objects from eight dependencies: the recording repository,
 * segment store, segment uploader, upload policy, segments provider, recorded recognizer,
 * recognition policy and title generator. The constructor only stores a Provider for each one.
 * Nothing is resolved until get(), which calls every Provider once and passes the results to
 * newInstance. create() and newInstance() are static alternatives: the first wraps providers in a
 * new factory, the second skips providers and takes the finished dependencies.
 */
package com.norratra.app.recording;

import com.norratra.core.model.RecordedRecognizer;
import com.norratra.core.model.RecordingRepository;
import com.norratra.core.model.SegmentUploader;
import com.norratra.core.model.TitleGenerator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingSessionFinalizer_Factory implements Factory<RecordingSessionFinalizer> {
  private final Provider<RecordingRepository> repositoryProvider;

  private final Provider<RecordingSegmentStore> segmentStoreProvider;

  private final Provider<SegmentUploader> segmentUploaderProvider;

  private final Provider<SegmentUploadPolicy> uploadPolicyProvider;

  /**
   * The name stands as written, though it holds a Provider of RecordingSegmentsProvider and not
   * the segments themselves.
   */
  private final Provider<RecordingSegmentsProvider> segmentsProvider;

  private final Provider<RecordedRecognizer> recordedRecognizerProvider;

  private final Provider<RecordedRecognitionPolicy> recordedRecognitionPolicyProvider;

  private final Provider<TitleGenerator> titleGeneratorProvider;

  /**
   * Storing Providers instead of instances lets Dagger wire this factory before any dependency
   * exists, so a costly or scoped dependency is built only when a finalizer is requested.
   */
  public RecordingSessionFinalizer_Factory(Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSegmentStore> segmentStoreProvider,
      Provider<SegmentUploader> segmentUploaderProvider,
      Provider<SegmentUploadPolicy> uploadPolicyProvider,
      Provider<RecordingSegmentsProvider> segmentsProvider,
      Provider<RecordedRecognizer> recordedRecognizerProvider,
      Provider<RecordedRecognitionPolicy> recordedRecognitionPolicyProvider,
      Provider<TitleGenerator> titleGeneratorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.segmentStoreProvider = segmentStoreProvider;
    this.segmentUploaderProvider = segmentUploaderProvider;
    this.uploadPolicyProvider = uploadPolicyProvider;
    this.segmentsProvider = segmentsProvider;
    this.recordedRecognizerProvider = recordedRecognizerProvider;
    this.recordedRecognitionPolicyProvider = recordedRecognitionPolicyProvider;
    this.titleGeneratorProvider = titleGeneratorProvider;
  }

  @Override
  public RecordingSessionFinalizer get() {
    // The arguments follow the constructor's parameter order exactly. Adding, removing or
    // reordering a dependency of RecordingSessionFinalizer means changing this call, the fields,
    // the constructor, create() and newInstance() together.
    return newInstance(repositoryProvider.get(), segmentStoreProvider.get(), segmentUploaderProvider.get(), uploadPolicyProvider.get(), segmentsProvider.get(), recordedRecognizerProvider.get(), recordedRecognitionPolicyProvider.get(), titleGeneratorProvider.get());
  }

  public static RecordingSessionFinalizer_Factory create(
      Provider<RecordingRepository> repositoryProvider,
      Provider<RecordingSegmentStore> segmentStoreProvider,
      Provider<SegmentUploader> segmentUploaderProvider,
      Provider<SegmentUploadPolicy> uploadPolicyProvider,
      Provider<RecordingSegmentsProvider> segmentsProvider,
      Provider<RecordedRecognizer> recordedRecognizerProvider,
      Provider<RecordedRecognitionPolicy> recordedRecognitionPolicyProvider,
      Provider<TitleGenerator> titleGeneratorProvider) {
    // Unlike ActiveRecordingRegistry_Factory, this factory holds state, so each create() call
    // returns a new factory object instead of a shared one.
    return new RecordingSessionFinalizer_Factory(repositoryProvider, segmentStoreProvider, segmentUploaderProvider, uploadPolicyProvider, segmentsProvider, recordedRecognizerProvider, recordedRecognitionPolicyProvider, titleGeneratorProvider);
  }

  /**
   * The eight arguments go straight to the constructor in the same order, for callers that already
   * hold the dependencies.
   */
  public static RecordingSessionFinalizer newInstance(RecordingRepository repository,
      RecordingSegmentStore segmentStore, SegmentUploader segmentUploader,
      SegmentUploadPolicy uploadPolicy, RecordingSegmentsProvider segmentsProvider,
      RecordedRecognizer recordedRecognizer,
      RecordedRecognitionPolicy recordedRecognitionPolicy, TitleGenerator titleGenerator) {
    return new RecordingSessionFinalizer(repository, segmentStore, segmentUploader, uploadPolicy, segmentsProvider, recordedRecognizer, recordedRecognitionPolicy, titleGenerator);
  }
}
