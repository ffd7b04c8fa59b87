/*
 * Room database over eight entity classes at schema version 3; every query goes through the single
 * RecordingDao it exposes.
 */
package com.norratra.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising version needs a migration from 3 onward.
 */
@Database(
    entities = [
        RecordingEntity::class,
        SegmentEntity::class,
        TranscriptLineEntity::class,
        SpeakerEntity::class,
        HighlightEntity::class,
        MarkerEntity::class,
        TranscriptLineFtsEntity::class,
        SpeakerFtsEntity::class,
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao
}
