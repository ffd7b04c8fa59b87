/*
 * Room row naming a numbered speaker within a recording.
 */
package com.norratra.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per recording and speaker; displayName is stored in column
 * name.
 */
@Entity(tableName = "speakers", primaryKeys = ["recordingId", "speakerId"], indices = [Index("recordingId")])
data class SpeakerEntity(
    val recordingId: String,
    val speakerId: Int,
    @ColumnInfo(name = "name") val displayName: String?,
)
