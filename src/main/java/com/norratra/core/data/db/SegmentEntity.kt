package com.norratra.core.data.db

import com.norratra.core.model.UploadState

/**
 * objectKey is nullable, so a segment can be stored before it has a key.
 */
data class SegmentEntity(
    val id: String,
    val recordingId: String,
    val index: Int,
    val path: String,
    val startMs: Long,
    val endMs: Long,
    val upload: UploadState,
    val objectKey: String?,
)
