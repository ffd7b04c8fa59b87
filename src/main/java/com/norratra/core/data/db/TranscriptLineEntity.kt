package com.norratra.core.data.db

import com.norratra.core.model.TranscriptVersion

/**
 * speakerId pairs with recordingId to match a SpeakerEntity; version separates transcripts.
 */
data class TranscriptLineEntity(
    val id: String,
    val recordingId: String,
    val version: TranscriptVersion,
    val speakerId: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
