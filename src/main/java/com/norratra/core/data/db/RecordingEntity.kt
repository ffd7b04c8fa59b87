package com.norratra.core.data.db

import com.norratra.core.model.TranscriptionStatus

/**
 * Segments, speakers and transcript lines point back here through a recordingId that holds this
 * id.
 */
data class RecordingEntity(
    val id: String,
    val title: String,
    val createdAt: Long,
    val durationMs: Long,
    val audioPath: String?,
    val status: TranscriptionStatus,
    val speakerCount: Int,
)
