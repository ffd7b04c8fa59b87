/*
 * Room row describing one recording, keyed by a string id.
 */
package com.norratra.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.norratra.core.model.TranscriptionStatus

/**
 * createdAt maps to column startedAt, so raw SQL must use that name.
 */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey val id: String,
    val title: String,
    @ColumnInfo(name = "startedAt") val createdAt: Long,
    val durationMs: Long,
    val audioPath: String?,
    val status: TranscriptionStatus,
    val speakerCount: Int?,
)
