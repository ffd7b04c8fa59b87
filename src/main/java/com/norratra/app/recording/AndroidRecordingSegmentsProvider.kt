package com.norratra.app.recording

import com.norratra.core.recorder.AndroidAudioRecorder
import com.norratra.core.recorder.RecordedAudioSegment
import javax.inject.Inject

/**
 * Reads the recorder's segment manifest, so closed segments are found in index order even after a
 * process death; a missing or unusable manifest gives an empty list.
 */
class AndroidRecordingSegmentsProvider @Inject constructor(
    private val recorder: AndroidAudioRecorder,
) : RecordingSegmentsProvider {
    override fun recoverSegments(recordingId: String): List<RecordedAudioSegment> =
        RecordingRecoveryManifest.read(
            recordingId = recordingId,
            manifestFile = recorder.manifestFile(recordingId),
            recordingsDir = recorder.recordingsDir,
        )?.segments.orEmpty().map {
            RecordedAudioSegment(it.recordingId, it.index, it.file, it.startMs, it.endMs)
        }
}
