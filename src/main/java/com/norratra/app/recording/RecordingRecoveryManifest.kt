/*
 * Loads a recording's recovery manifest from a text file, keeping only segments that parse, have
 * positive length and pass isUsableFile. read returns null when the file is absent, unreadable or
 * leaves no segments.
 */
package com.norratra.app.recording

import java.io.File

data class RecordingRecoveryManifest(
    val recordingId: String,
    val file: File,
    val segments: List<RecordingRecoverySegment>,
) {
    /**
     * maxOf throws on an empty list, and read only constructs with segments present. The result is
     * the latest end, not the sum: ends 4000 and 9000 give 9000.
     */
    val durationMs: Long = segments.maxOf { it.endMs }.coerceAtLeast(0L)

    companion object {
        fun read(
            recordingId: String,
            manifestFile: File,
            recordingsDir: File,
        ): RecordingRecoveryManifest? {
            if (!manifestFile.isFile) return null
            // An I/O failure while reading yields null instead of throwing.
            val lines = runCatching { manifestFile.readLines() }.getOrElse { return null }
            val segments = lines
                .mapNotNull { line -> parseLine(recordingId, recordingsDir, line) }
                .filter { segment -> segment.durationMs > 0L && segment.file.isUsableFile() }
                .sortedBy { it.index }
            if (segments.isEmpty()) return null
            return RecordingRecoveryManifest(recordingId, manifestFile, segments)
        }

        private fun parseLine(
            recordingId: String,
            recordingsDir: File,
            line: String,
        ): RecordingRecoverySegment? {
            // Expects tab-separated index, start, end and a file name resolved under
            // recordingsDir, e.g. "0\t0\t5000\tseg0.m4a"; other field counts are skipped.
            val parts = line.split('\t')
            if (parts.size != 4) return null
            val index = parts[0].toIntOrNull() ?: return null
            val startMs = parts[1].toLongOrNull() ?: return null
            val endMs = parts[2].toLongOrNull() ?: return null
            return RecordingRecoverySegment(
                recordingId = recordingId,
                index = index,
                file = File(recordingsDir, parts[3]),
                startMs = startMs,
                endMs = endMs,
            )
        }
    }
}
