/*
 * Builds AndroidRecordingSegmentsProvider objects around an AndroidAudioRecorder. The constructor
 * only stores the recorder's Provider. Each get() then asks that Provider for a recorder and
 * passes it to newInstance, so the recorder is resolved per call rather than up front.
 */
package com.norratra.app.recording;

import com.norratra.core.recorder.AndroidAudioRecorder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidRecordingSegmentsProvider_Factory implements Factory<AndroidRecordingSegmentsProvider> {
  private final Provider<AndroidAudioRecorder> recorderProvider;

  public AndroidRecordingSegmentsProvider_Factory(
      Provider<AndroidAudioRecorder> recorderProvider) {
    this.recorderProvider = recorderProvider;
  }

  @Override
  public AndroidRecordingSegmentsProvider get() {
    // Whether successive providers share one recorder depends on how AndroidAudioRecorder is
    // scoped in the component, not on this factory.
    return newInstance(recorderProvider.get());
  }

  public static AndroidRecordingSegmentsProvider_Factory create(
      Provider<AndroidAudioRecorder> recorderProvider) {
    return new AndroidRecordingSegmentsProvider_Factory(recorderProvider);
  }

  public static AndroidRecordingSegmentsProvider newInstance(AndroidAudioRecorder recorder) {
    return new AndroidRecordingSegmentsProvider(recorder);
  }
}
