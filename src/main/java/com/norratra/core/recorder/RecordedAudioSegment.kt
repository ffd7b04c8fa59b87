/*
 * Describes one file-backed segment of a recording and its time span.
 */
package com.norratra.core.recorder

import java.io.File

data class RecordedAudioSegment(
    val recordingId: String,
    val index: Int,
    val file: File,
    val startMs: Long,
    val endMs: Long,
) {
    /**
     * Clamped at zero: startMs 800 and endMs 500 give 0.
     */
    val durationMs: Long
        get() = (endMs - startMs).coerceAtLeast(0)
}
