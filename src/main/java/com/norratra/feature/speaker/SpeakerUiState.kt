/*
 * Immutable speaker-screen state for one recording; every list defaults to empty, and the
 * selection and error default to null.
 */
package com.norratra.feature.speaker

data class SpeakerUiState(
    val recordingId: String,
    val participants: List<SpeakerParticipant> = emptyList(),
    val lines: List<SpeakerDisplayLine> = emptyList(),
    val selectedSpeakerId: Int? = null,
    val selectedRepresentativeLines: List<RepresentativeSpeakerLine> = emptyList(),
    val errorMessage: String? = null,
)
