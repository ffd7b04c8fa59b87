/*
 * Upgrades an existing database from schema 1 to 3 in two steps, so a version 1 database runs 1→2
 * and then 2→3. Every statement uses IF NOT EXISTS, so running it on a database that already has
 * that table or index does nothing instead of failing. The SQL has to match the tables and indices
 * Room derives from the entity annotations. If it doesn't, Room's schema check rejects the
 * migrated database when it opens.
 */
package com.norratra.core.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Versioned schema migrations for [AppDatabase].

/** v1 -> v2: index the recordingId columns of the child tables. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_segments_recordingId` ON `segments` (`recordingId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_lines_recordingId` ON `transcript_lines` (`recordingId`)")
        // The name keeps Room's index_<table>_<columns> pattern, so the schema check sees it as
        // the index Room itself would create.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_transcript_lines_recordingId_speakerId`\n" +
                "ON `transcript_lines` (`recordingId`, `speakerId`)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_speakers_recordingId` ON `speakers` (`recordingId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_highlights_recordingId` ON `highlights` (`recordingId`)")
    }
}

/** v2 -> v3: markers table plus its recordingId and composite
 *  (recordingId, timestampMs) indices. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Columns mirror MarkerEntity: a String becomes TEXT NOT NULL, a Long becomes INTEGER NOT
        // NULL, and the nullable label is the only column without NOT NULL.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `markers` (\n" +
                "    `id` TEXT NOT NULL,\n" +
                "    `recordingId` TEXT NOT NULL,\n" +
                "    `timestampMs` INTEGER NOT NULL,\n" +
                "    `label` TEXT,\n" +
                "    `createdAt` INTEGER NOT NULL,\n" +
                "    PRIMARY KEY(`id`)\n" +
                ")"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_markers_recordingId` ON `markers` (`recordingId`)")
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_markers_recordingId_timestampMs`\n" +
                "ON `markers` (`recordingId`, `timestampMs`)"
        )
    }
}
