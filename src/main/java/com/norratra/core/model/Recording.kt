/*
 * Domain recording; speakerCount is never null here, while audioPath may be absent.
 */
package com.norratra.core.model

data class Recording(
    val id: String,
    val title: String,
    val createdAt: Long,
    val durationMs: Long,
    val audioPath: String?,
    val status: TranscriptionStatus,
    val speakerCount: Int,
)
