/*
 * Query result holding a transcript line's columns plus a nullable speakerName column.
 */
package com.norratra.core.data.db

import androidx.room.Embedded

data class TranscriptLineWithSpeakerName(
    @Embedded val line: TranscriptLineEntity,
    val speakerName: String?,
)
