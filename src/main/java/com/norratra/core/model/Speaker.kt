/*
 * Links a numeric speaker id within a recording to an optional display name.
 */
package com.norratra.core.model

data class Speaker(
    val recordingId: String,
    val speakerId: Int,
    val displayName: String?,
)
