/*
 * Reads an audio file's duration from its metadata with MediaMetadataRetriever, returning null on
 * any failure.
 */
package com.norratra.app.recording

import android.media.MediaMetadataRetriever
import java.io.File

internal class MediaMetadataAudioDurationReader : AudioDurationReader {
    override fun durationMs(audioFile: File): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(audioFile.absolutePath)
            // A missing or non-numeric value such as "abc" gives null; "-5" is clamped to 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceAtLeast(0L)
        } catch (e: Throwable) {
            null
        } finally {
            // Release runs on every path, and its own failure is swallowed.
            runCatching { retriever.release() }
        }
    }
}
