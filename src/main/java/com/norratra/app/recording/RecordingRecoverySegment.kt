package com.norratra.app.recording

import java.io.File

/**
 * One recorded piece of a recording, positioned by start and end milliseconds.
 */
data class RecordingRecoverySegment(
    val recordingId: String,
    val index: Int,
    val file: File,
    val startMs: Long,
    val endMs: Long,
) {
    /**
     * An end before the start gives 0, which read then filters out.
     */
    val durationMs: Long
        get() = (endMs - startMs).coerceAtLeast(0L)
}
