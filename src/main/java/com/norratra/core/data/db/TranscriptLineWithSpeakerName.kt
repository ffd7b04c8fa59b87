package com.norratra.core.data.db

/**
 * A transcript line paired with its speaker's name, which may be null.
 */
data class TranscriptLineWithSpeakerName(
    val line: TranscriptLineEntity,
    val speakerName: String?,
)
