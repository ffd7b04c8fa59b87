/*
 * Reads and writes a recording and its child rows (segments, transcript lines, speakers,
 * highlights and markers), each filtered by recordingId. Inserts use REPLACE, so writing an
 * existing primary key overwrites the row; insertSpeakersIfAbsent is the exception and keeps it.
 * Flow queries emit again whenever a table they read changes, while suspend queries read once. The
 * default methods marked @Transaction group several of these statements so they commit or roll
 * back together.
 */
package com.norratra.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.norratra.core.model.TranscriptionStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    /**
     * SQLite REPLACE deletes the conflicting row and inserts the new one, so callers must pass a
     * fully filled entity; columns aren't merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecording(recording: RecordingEntity)

    // Single-row read of the current recording row.
    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun getRecording(id: String): RecordingEntity?

    @Query("SELECT * FROM recordings ORDER BY startedAt DESC")
    fun observeRecordings(): Flow<List<RecordingEntity>>

    /**
     * This statement touches just the recordings table; deleteRecordingWithChildren also clears
     * the child tables by recordingId.
     */
    @Query("DELETE FROM recordings WHERE id = :recordingId")
    suspend fun deleteRecording(recordingId: String)

    // Unconditional rename.
    @Query("UPDATE recordings SET title = :title WHERE id = :recordingId")
    suspend fun setTitle(recordingId: String, title: String)

    // Guarded rename: only writes the title if it still equals [expectedTitle].
    // Returns the affected row count (0 = the title changed meanwhile).
    @Query("UPDATE recordings SET title = :title WHERE id = :recordingId AND title = :expectedTitle")
    suspend fun setTitleIfUnchanged(recordingId: String, expectedTitle: String, title: String): Int

    /**
     * Returns the number of updated rows, so 0 means no recording has that id. A null speakerCount
     * writes NULL.
     */
    @Query("UPDATE recordings SET status = :status, speakerCount = :speakerCount WHERE id = :recordingId")
    suspend fun updateTranscriptionState(recordingId: String, status: TranscriptionStatus, speakerCount: Int?): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSegment(segment: SegmentEntity)

    /**
     * Room inserts the whole list in one transaction; an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSegments(segments: List<SegmentEntity>)

    @Query("SELECT * FROM segments WHERE recordingId = :recordingId ORDER BY startedAt")
    suspend fun getSegments(recordingId: String): List<SegmentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTranscriptLines(lines: List<TranscriptLineEntity>)

    /**
     * Lines come back in ascending startMs order, and a new list is emitted on every change to
     * transcript_lines.
     */
    @Query("SELECT * FROM transcript_lines WHERE recordingId = :recordingId ORDER BY startMs")
    fun observeTranscriptLines(recordingId: String): Flow<List<TranscriptLineEntity>>

    /**
     * The LEFT JOIN keeps lines that have no speaker row, giving them a null speakerName. The join
     * matches on both recordingId and speakerId because the same speakerId can exist under several
     * recordings.
     */
    @Query("""
        SELECT l.*, s.name AS speakerName
        FROM transcript_lines l
        LEFT JOIN speakers s ON s.recordingId = l.recordingId AND s.speakerId = l.speakerId
        WHERE l.recordingId = :recordingId
        ORDER BY l.startMs
    """)
    fun observeTranscriptLineSpeakerNames(recordingId: String): Flow<List<TranscriptLineWithSpeakerName>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSpeaker(speaker: SpeakerEntity)

    /**
     * REPLACE overwrites existing speakers, names included, unlike insertSpeakersIfAbsent.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSpeakers(speakers: List<SpeakerEntity>)

    // IGNORE on conflict: existing speaker rows (and their names) are kept.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSpeakersIfAbsent(speakers: List<SpeakerEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHighlight(highlight: HighlightEntity)

    @Query("SELECT * FROM highlights WHERE recordingId = :recordingId ORDER BY atMs")
    fun observeHighlights(recordingId: String): Flow<List<HighlightEntity>>

    /**
     * Reusing an id replaces that marker rather than adding a second one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMarker(marker: MarkerEntity)

    /**
     * createdAt breaks ties, so two markers at 5000 ms come out oldest first. The composite index
     * covers the filter and the first sort key.
     */
    @Query("SELECT * FROM markers WHERE recordingId = :recordingId ORDER BY timestampMs, createdAt")
    suspend fun getMarkers(recordingId: String): List<MarkerEntity>

    @Query("SELECT * FROM markers WHERE recordingId = :recordingId ORDER BY timestampMs, createdAt")
    fun observeMarkers(recordingId: String): Flow<List<MarkerEntity>>

    @Query("SELECT * FROM highlights WHERE recordingId = :recordingId ORDER BY atMs")
    suspend fun getHighlights(recordingId: String): List<HighlightEntity>

    @Query("SELECT * FROM speakers WHERE recordingId = :recordingId ORDER BY speakerId")
    suspend fun getSpeakers(recordingId: String): List<SpeakerEntity>

    /**
     * Only the speaker row goes; its transcript lines keep the old speakerId and get a null
     * speakerName from the join.
     */
    @Query("DELETE FROM speakers WHERE recordingId = :recordingId AND speakerId = :speakerId")
    suspend fun deleteSpeaker(recordingId: String, speakerId: Int)

    // Moves a speaker's transcript lines to another speaker id.
    @Query("UPDATE transcript_lines SET speakerId = :toId WHERE recordingId = :recordingId AND speakerId = :fromId")
    suspend fun reassignSpeakerLines(recordingId: String, fromId: Int, toId: Int)

    /**
     * A recording matches if its line text hits the FTS index, or if the name of a speaker with at
     * least one line there does. Both branches join FTS rows back by rowid. UNION drops
     * duplicates, so a recording matching both ways appears once, and the result has no set order.
     * The query string uses FTS MATCH syntax, and malformed syntax raises an SQLite error.
     */
    @Query("""
        SELECT DISTINCT l.recordingId
        FROM transcript_lines l
        JOIN transcript_lines_fts f ON f.rowid = l.rowid
        WHERE transcript_lines_fts MATCH :query
        UNION
        SELECT DISTINCT l.recordingId
        FROM transcript_lines l
        JOIN speakers s ON s.recordingId = l.recordingId AND s.speakerId = l.speakerId
        JOIN speakers_fts f ON f.rowid = s.rowid
        WHERE speakers_fts MATCH :query
    """)
    /**
     * Returns recording ids, not lines.
     */
    suspend fun searchTranscriptText(query: String): List<String>

    /**
     * Returns null when that recording has no speaker with this id.
     */
    @Query("SELECT * FROM speakers WHERE recordingId = :recordingId AND speakerId = :speakerId")
    suspend fun getSpeaker(recordingId: String, speakerId: Int): SpeakerEntity?

    @Query("DELETE FROM segments WHERE recordingId = :recordingId")
    suspend fun deleteSegments(recordingId: String)

    @Query("DELETE FROM transcript_lines WHERE recordingId = :recordingId")
    suspend fun deleteTranscriptLines(recordingId: String)

    @Query("DELETE FROM speakers WHERE recordingId = :recordingId")
    suspend fun deleteSpeakers(recordingId: String)

    @Query("DELETE FROM markers WHERE recordingId = :recordingId")
    suspend fun deleteMarkers(recordingId: String)

    @Query("DELETE FROM highlights WHERE recordingId = :recordingId")
    suspend fun deleteHighlights(recordingId: String)

    // Deletes the child rows first, then the recording row, in one transaction.
    @Transaction
    suspend fun deleteRecordingWithChildren(recordingId: String) {
        // If any delete throws, all of them roll back, so a recording is never left half deleted.
        deleteTranscriptLines(recordingId)
        deleteSegments(recordingId)
        deleteSpeakers(recordingId)
        deleteHighlights(recordingId)
        deleteMarkers(recordingId)
        deleteRecording(recordingId)
    }

    // Removes every speaker of the recording whose id is not in [speakerIds].
    @Query("DELETE FROM speakers WHERE recordingId = :recordingId AND speakerId NOT IN (:speakerIds)")
    suspend fun deleteSpeakersNotIn(recordingId: String, speakerIds: List<Int>)

    // Swaps a recording's transcript lines for [lines] in one transaction.
    @Transaction
    suspend fun replaceTranscriptLines(recordingId: String, lines: List<TranscriptLineEntity>) {
        // Deleting first removes lines whose keys aren't in the new list, which upserting alone
        // would leave behind. An empty list clears every line.
        deleteTranscriptLines(recordingId)
        upsertTranscriptLines(lines)
    }

    // Moves the lines of speaker [fromId] to [toId], then removes speaker [fromId].
    @Transaction
    suspend fun mergeSpeaker(recordingId: String, fromId: Int, toId: Int) {
        // Lines move before the speaker row is removed, so a committed merge never leaves lines on
        // fromId. No speaker row for toId is created here.
        reassignSpeakerLines(recordingId, fromId, toId)
        deleteSpeaker(recordingId, fromId)
    }
}
