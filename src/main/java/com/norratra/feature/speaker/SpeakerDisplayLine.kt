/*
 * One transcript line prepared for display, with its speaker's name and color index attached to
 * the source TranscriptLine.
 */
package com.norratra.feature.speaker

import com.norratra.core.model.TranscriptLine

data class SpeakerDisplayLine(
    val id: String,
    val speakerId: Int,
    val speakerDisplayName: String,
    val colorIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val source: TranscriptLine,
)
