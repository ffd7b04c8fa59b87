package com.norratra.core.model

import kotlinx.coroutines.flow.Flow

/**
 * delete, mergeSpeakers and searchTranscriptText default to no-ops. An implementation that omits
 * them compiles but silently does nothing.
 */
interface RecordingRepository {
    fun observeRecordings(): Flow<List<Recording>>

    /**
     * Returns null when no recording has [id].
     */
    suspend fun get(id: String): Recording?

    suspend fun upsert(recording: Recording)

    /**
     * Writes unconditionally. Use setTitleIfUnchanged when a title edited since it was read must
     * not be overwritten.
     */
    suspend fun setTitle(recordingId: String, title: String)

    /**
     * 저장된 제목이 [expectedTitle]과 같을 때에만 제목을 쓴다. 적용되었으면 true를 반환한다.
     */
    suspend fun setTitleIfUnchanged(recordingId: String, expectedTitle: String, title: String): Boolean

    /**
     * 전사 상태(와 선택적으로 화자 수)를 저장한다. 적용되었으면 true를 반환한다.
     */
    suspend fun updateTranscriptionState(
        recordingId: String,
        status: TranscriptionStatus,
        speakerCount: Int? = null,
    ): Boolean

    suspend fun saveLines(lines: List<TranscriptLine>)

    suspend fun renameSpeaker(recordingId: String, speakerId: Int, name: String)

    fun observeLines(recordingId: String): Flow<List<TranscriptLine>>

    suspend fun addHighlight(highlight: Highlight)

    suspend fun addMarker(marker: Marker)

    fun markers(recordingId: String): Flow<List<Marker>>

    /** 녹음을 삭제한다. 기본 구현은 아무것도 하지 않는다. */
    suspend fun delete(recordingId: String) = Unit

    /** [fromId] 화자를 [toId] 화자로 합친다. 기본 구현은 아무것도 하지 않는다. */
    suspend fun mergeSpeakers(recordingId: String, fromId: Int, toId: Int) = Unit

    /** [query]에 매치되는 녹음 id 목록을 반환한다. 기본값은 빈 리스트. */
    suspend fun searchTranscriptText(query: String): List<String> = emptyList()
}
