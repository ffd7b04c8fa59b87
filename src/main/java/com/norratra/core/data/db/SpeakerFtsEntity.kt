package com.norratra.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

/**
 * Full-text index over speaker names in [SpeakerEntity]; Room's triggers keep it in step with
 * speakers, and its rowid is the speaker row's rowid.
 */
@Fts4(contentEntity = SpeakerEntity::class, tokenizer = FtsOptions.TOKENIZER_ICU)
@Entity(tableName = "speakers_fts")
data class SpeakerFtsEntity(
    @ColumnInfo(name = "name") val displayName: String?,
)
