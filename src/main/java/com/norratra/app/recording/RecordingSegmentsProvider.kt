/*
 * Supplies the recorded audio segments recovered for a given recording id.
 */
package com.norratra.app.recording

import com.norratra.core.recorder.RecordedAudioSegment

fun interface RecordingSegmentsProvider {
    fun recoverSegments(recordingId: String): List<RecordedAudioSegment>
}
