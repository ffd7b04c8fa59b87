/*
 * Room row for one highlight: a position atMs and an optional note, tied to a recording by
 * recordingId.
 */
package com.norratra.core.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "highlights",
    // Index for per-recording highlight lookups and deletes.
    indices = [Index("recordingId")]
)
data class HighlightEntity(
    @PrimaryKey val id: String,
    val recordingId: String,
    val atMs: Long,
    val note: String?
)
