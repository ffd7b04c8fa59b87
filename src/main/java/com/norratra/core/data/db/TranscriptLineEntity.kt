/*
 * Room row for one timed line of transcript text, tagged with a speaker and a version.
 */
package com.norratra.core.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.norratra.core.model.TranscriptVersion

/**
 * The second index serves filtering a recording's lines by speaker.
 */
@Entity(
    tableName = "transcript_lines",
    indices = [Index("recordingId"), Index(value = ["recordingId", "speakerId"])],
)
data class TranscriptLineEntity(
    @PrimaryKey val id: String,
    val recordingId: String,
    val version: TranscriptVersion,
    val speakerId: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
