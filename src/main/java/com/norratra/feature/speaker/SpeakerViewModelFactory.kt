/*
 * Builds a SpeakerViewModel for one recording, wiring in the repository, a DAO-backed name
 * registry and a line selector.
 */
package com.norratra.feature.speaker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norratra.core.data.db.RecordingDao
import com.norratra.core.model.RecordingRepository

class SpeakerViewModelFactory(
    private val recordingId: String,
    private val repository: RecordingRepository,
    private val recordingDao: RecordingDao,
    private val representativeLineSelector: RepresentativeLineSelector = InformationRichRepresentativeLineSelector(),
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects classes that SpeakerViewModel can't be assigned to, so the unchecked cast below
        // only runs for compatible types.
        require(modelClass.isAssignableFrom(SpeakerViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
        }

        // Each call makes a new name registry, while the same selector instance is reused across
        // calls.
        return SpeakerViewModel(
            recordingId = recordingId,
            repository = repository,
            speakerNameRegistry = SpeakerNameRegistry(
                persistedNameSource = RecordingDaoSpeakerNameSource(recordingDao),
            ),
            representativeLineSelector = representativeLineSelector,
        ) as T
    }
}
