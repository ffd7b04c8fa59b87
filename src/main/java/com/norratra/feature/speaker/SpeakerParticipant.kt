/*
 * Per-speaker summary for the speaker list: names, line count, color.
 */
package com.norratra.feature.speaker

data class SpeakerParticipant(
    val speakerId: Int,
    val displayName: String,
    val customName: String?,
    val lineCount: Int,
    val isDetected: Boolean,
    val colorIndex: Int,
)
