/*
 * Carries the outcome of a recording session: its id, segments, transcript lines and an optional
 * recognition job.
 */
package com.norratra.app.recording

import com.norratra.core.model.Segment
import com.norratra.core.model.TranscriptLine
import kotlinx.coroutines.Job

data class RecordingSessionResult(
    val recordingId: String,
    val segments: List<Segment>,
    val lines: List<TranscriptLine>,
    val recordedRecognitionJob: Job?,
)
