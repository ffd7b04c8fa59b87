package com.norratra.core.model

import kotlinx.coroutines.flow.Flow

/**
 * 실시간(녹음 중) STT 스트리밍 세션. PCM 청크를 받아 부분(draft) + 확정(final)
 * 인식 라인을 [lines]로 내보낸다.
 */
interface RealtimeTranscriber {
    /** [recordingId] 녹음에 대한 스트리밍 세션을 연다. */
    suspend fun connect(recordingId: String)

    /** 녹음되는 PCM 청크를 세션으로 보낸다. */
    fun sendPcm(chunk: ByteArray)

    /** 세션을 마무리하고 닫는다. */
    suspend fun finish()

    /**
     * Emits both interim and final lines. Appending every item would duplicate text that a later
     * final line replaces.
     */
    val lines: Flow<DraftLine>

    data class DraftLine(
        val text: String,
        /** false면 부분(interim) 결과이며 다음 업데이트에서 교체된다. */
        val isFinal: Boolean,
        val startMs: Long,
        val endMs: Long,
    )
}
