/*
 * Holds one representative line's timing, text, speaker name and color index, alongside its source
 * TranscriptLine.
 */
package com.norratra.feature.speaker

import com.norratra.core.model.TranscriptLine

data class RepresentativeSpeakerLine(
    val id: String,
    val speakerId: Int,
    val speakerDisplayName: String,
    val colorIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val source: TranscriptLine,
)
