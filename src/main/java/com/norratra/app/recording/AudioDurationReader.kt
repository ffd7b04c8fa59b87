/*
 * Single-method interface that reports an audio file's length in milliseconds, or null.
 */
package com.norratra.app.recording

import java.io.File

fun interface AudioDurationReader {
    fun durationMs(audioFile: File): Long?
}
