package com.norratra.core.model

/**
 * 녹음이 완료된 *후*에 세그먼트들을 일괄 전사하는 배치 STT.
 * 회의 중 스트리밍([RealtimeTranscriber])과는 별개다.
 */
interface RecordedRecognizer {
    /** 전사된 [TranscriptLine] 목록을 반환한다. */
    suspend fun recognize(
        recordingId: String,
        segments: List<Segment>,
        speakerCount: Int?,
    ): List<TranscriptLine>
}
