/*
 * Holds one speaker's text over a time span, tagged Draft or Final by version.
 */
package com.norratra.core.model

data class TranscriptLine(
    val id: String,
    val recordingId: String,
    val version: TranscriptVersion,
    val speakerId: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
