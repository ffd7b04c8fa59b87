/*
 * Immutable session state passed to RecordingSessionFinalizer.complete; startup recovery builds
 * one with empty draft lines.
 */
package com.norratra.app.recording

import com.norratra.core.model.RealtimeTranscriber

data class RecordingSessionSnapshot(
    val recordingId: String,
    val title: String,
    val startedAt: Long,
    val durationMs: Long,
    val fallbackAudioPath: String,
    val draftLines: List<RealtimeTranscriber.DraftLine>,
)
