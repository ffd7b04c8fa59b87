/*
 * Keeps in-memory speaker names per recording and lays them over a SpeakerNameSource's stored
 * names when one is given. put, putAll and remove swap the whole map atomically through update,
 * and observeNames exposes only the requested recording's names.
 */
package com.norratra.feature.speaker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

class SpeakerNameRegistry(
    private val persistedNameSource: SpeakerNameSource? = null,
) {
    /**
     * Recording id to (speaker id to name); changes build new maps instead of mutating old ones.
     */
    private val namesByRecording = MutableStateFlow<Map<String, Map<Int, String>>>(emptyMap())

    /**
     * The merged flow is deduplicated: persisted {1:"A"} plus an overlay put of 1 to "A" yields no
     * second emission.
     */
    fun observeNames(recordingId: String): Flow<Map<Int, String>> {
        val source = persistedNameSource
        if (source != null) {
            // Persisted names start empty so the overlay is emitted right away; overlay entries win on conflict.
            return combine(
                source.observeNames(recordingId).onStart { emit(emptyMap()) },
                observeOverlayNames(recordingId),
            ) { persistedNames, overlayNames ->
                persistedNames + overlayNames
            }.distinctUntilChanged()
        }

        return observeOverlayNames(recordingId)
    }

    /**
     * distinctUntilChanged stops re-emitting when only another recording's names change.
     */
    private fun observeOverlayNames(recordingId: String): Flow<Map<Int, String>> =
        namesByRecording
            .map { recordings -> recordings[recordingId].orEmpty() }
            .distinctUntilChanged()

    fun put(
        recordingId: String,
        speakerId: Int,
        name: String,
    ) {
        putAll(recordingId, mapOf(speakerId to name))
    }

    fun putAll(
        recordingId: String,
        names: Map<Int, String>,
    ) {
        // Returning early keeps an empty call from adding an empty entry for an unseen recording.
        if (names.isEmpty()) return

        namesByRecording.update { recordings ->
            val currentRecordingNames = recordings[recordingId].orEmpty()
            // Same ids are overwritten: {1:A, 2:B} plus {2:C} gives {1:A, 2:C}.
            recordings + (recordingId to currentRecordingNames + names)
        }
    }

    fun remove(
        recordingId: String,
        speakerId: Int,
    ) {
        namesByRecording.update { recordings ->
            val currentRecordingNames = recordings[recordingId].orEmpty()
            // Returning the same map leaves the StateFlow value unchanged, so observers get
            // nothing.
            if (speakerId !in currentRecordingNames) {
                recordings
            } else {
                recordings + (recordingId to (currentRecordingNames - speakerId))
            }
        }
    }
}
