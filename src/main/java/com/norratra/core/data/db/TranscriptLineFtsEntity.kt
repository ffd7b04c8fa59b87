package com.norratra.core.data.db

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/**
 * Full-text index over the text of [TranscriptLineEntity]; Room's triggers keep it in step with
 * transcript_lines, and its rowid is the line's rowid.
 */
@Fts4(contentEntity = TranscriptLineEntity::class, tokenizer = FtsOptions.TOKENIZER_ICU)
@Entity(tableName = "transcript_lines_fts")
data class TranscriptLineFtsEntity(
    val text: String,
)
