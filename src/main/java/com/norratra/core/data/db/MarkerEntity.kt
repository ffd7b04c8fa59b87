package com.norratra.core.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A time marker within a recording, distinct from [HighlightEntity].
 */
@Entity(
    tableName = "markers",
    // Index for per-recording marker lookups and deletes.
    // The composite second index covers the ordered per-recording list query.
    indices = [
        Index("recordingId"),
        Index(value = ["recordingId", "timestampMs"]),
    ]
)
/**
 * There is no foreign key on recordingId, so marker rows go away only through explicit deletes
 * such as deleteMarkers. Markers sharing a timestampMs are ordered by createdAt.
 */
data class MarkerEntity(
    @PrimaryKey val id: String,
    val recordingId: String,
    /** Position of the marker within the recording. */
    val timestampMs: Long,
    /** Optional user label; null = unlabeled marker. */
    val label: String?,
    /** Creation time of the marker. */
    val createdAt: Long,
)
