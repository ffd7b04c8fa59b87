package com.norratra.core.data.db

/**
 * Has no id of its own; recordingId plus speakerId identify one speaker.
 */
data class SpeakerEntity(
    val recordingId: String,
    val speakerId: Int,
    val displayName: String?,
)
