/*
 * Adapts the DAO to the model-level RecordingRepository, turning rows into models with toModel and
 * models into rows with toEntity. Each observed Flow maps every emitted list element by element.
 * Most writes are a single DAO call. saveLines first registers every speaker it sees, then either
 * upserts lines or, for recordings with Final lines, replaces those lines and prunes speakers.
 * Conditional writes report success as a DAO count above zero.
 */
package com.norratra.core.data.repository

import com.norratra.core.data.db.RecordingDao
import com.norratra.core.data.db.SpeakerEntity
import com.norratra.core.model.Highlight
import com.norratra.core.model.Marker
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion
import com.norratra.core.model.TranscriptionStatus

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecordingRepositoryImpl @Inject constructor(
    private val dao: RecordingDao,
) : RecordingRepository {

    override fun observeRecordings(): Flow<List<Recording>> =
        dao.observeRecordings().map { list -> list.map { it.toModel() } }

    override fun observeLines(recordingId: String): Flow<List<TranscriptLine>> =
        dao.observeTranscriptLines(recordingId).map { list -> list.map { it.toModel() } }

    override suspend fun get(id: String): Recording? = dao.getRecording(id)?.toModel()

    override suspend fun upsert(recording: Recording) {
        dao.upsertRecording(recording.toEntity())
    }

    override suspend fun delete(recordingId: String) {
        dao.deleteRecordingWithChildren(recordingId)
    }

    override suspend fun saveLines(lines: List<TranscriptLine>) {
        // Speakers are registered for every incoming line, Final or not, before any line is
        // written; distinctBy collapses repeats of the same recording and speaker pair.
        dao.insertSpeakersIfAbsent(
            lines.map { SpeakerEntity(it.recordingId, it.speakerId, displayName = null) }.distinctBy { it.recordingId to it.speakerId },
        )
        val entities = lines.map { it.toEntity() }
        // Recordings with at least one Final line in this batch; for lines A/Draft, A/Final and
        // B/Draft this gives [A].
        val finalIds = lines.filter { it.version == TranscriptVersion.Final }.map { it.recordingId }.distinct()
        if (finalIds.isEmpty()) { dao.upsertTranscriptLines(entities); return }

        // For each recording with Final lines: replace its lines with the Final ones,
        // then drop speakers that no longer appear in them.
        finalIds.forEach { id ->
            val keepIds = lines.filter { it.recordingId == id && it.version == TranscriptVersion.Final }
                .map { it.speakerId }.distinct()
            // Non-Final lines of such a recording are left out here and are also excluded from
            // rest below, so in that example the A/Draft line is discarded.
            val toInsert = entities.filter { it.recordingId == id && it.version == TranscriptVersion.Final }
            dao.replaceTranscriptLines(id, toInsert)
            // Runs after the replacement and keeps only speakers seen in the Final lines, so a
            // speaker registered above only by a dropped draft line is removed again.
            dao.deleteSpeakersNotIn(id, keepIds)
        }
        // Lines of recordings without any Final lines - plain upsert
        val rest = entities.filterNot { it.recordingId in finalIds }
        if (rest.isNotEmpty()) dao.upsertTranscriptLines(rest)
    }

    override suspend fun renameSpeaker(recordingId: String, speakerId: Int, name: String) {
        dao.upsertSpeaker(SpeakerEntity(recordingId, speakerId, name))
    }

    override suspend fun mergeSpeakers(recordingId: String, fromId: Int, toId: Int) {
        dao.mergeSpeaker(recordingId, fromId, toId)
    }

    override suspend fun searchTranscriptText(query: String) = dao.searchTranscriptText(query)

    override suspend fun addHighlight(highlight: Highlight) {
        dao.upsertHighlight(highlight.toEntity())
    }

    // Markers
    override suspend fun addMarker(marker: Marker) {
        dao.insertMarker(marker.toEntity())
    }

    override fun markers(recordingId: String): Flow<List<Marker>> =
        dao.observeMarkers(recordingId).map { list -> list.map { it.toModel() } }

    override suspend fun setTitle(recordingId: String, title: String) {
        dao.setTitle(recordingId, title)
    }

    /**
     * True only when the DAO returns a count above zero; zero gives false.
     */
    override suspend fun setTitleIfUnchanged(recordingId: String, expectedTitle: String, title: String): Boolean =
        dao.setTitleIfUnchanged(recordingId, expectedTitle, title) > 0

    override suspend fun updateTranscriptionState(recordingId: String, status: TranscriptionStatus, speakerCount: Int?): Boolean =
        dao.updateTranscriptionState(recordingId, status, speakerCount) > 0
}
