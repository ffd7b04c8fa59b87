/*
 * Maps the DAO's transcript-line rows for one recording into speaker id to name, skipping rows
 * without a name. A repeated id keeps the last row's name, and unchanged maps are not emitted
 * again.
 */
package com.norratra.feature.speaker

import com.norratra.core.data.db.RecordingDao

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class RecordingDaoSpeakerNameSource(
    private val recordingDao: RecordingDao,
) : SpeakerNameSource {
    override fun observeNames(recordingId: String): Flow<Map<Int, String>> =
        recordingDao.observeTranscriptLineSpeakerNames(recordingId)
            .map { rows ->
                rows.mapNotNull { row -> row.speakerName?.let { row.line.speakerId to it } }
                    .toMap()
            }
            .distinctUntilChanged()
}
