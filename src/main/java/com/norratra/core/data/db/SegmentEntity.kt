/*
 * Room row for one audio piece of a recording, with its upload state and object key.
 */
package com.norratra.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.norratra.core.model.UploadState

/**
 * Indexed on recordingId for per-recording lookups; startMs is stored in column startedAt.
 */
@Entity(tableName = "segments", indices = [Index("recordingId")])
data class SegmentEntity(
    @PrimaryKey val id: String,
    val recordingId: String,
    val index: Int,
    val path: String,
    @ColumnInfo(name = "startedAt") val startMs: Long,
    val endMs: Long,
    val upload: UploadState,
    val objectKey: String?,
)
