package com.norratra.core.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** 도메인이 녹음 엔진에 의존하는 포트. */
interface Recorder {
    /**
     * Always holds a current value, so observers see Idle, Recording, Paused or Stopping
     * immediately.
     */
    val state: StateFlow<RecordState>

    /** 현재 입력 레벨. */
    val amplitude: Flow<Int>

    /** 녹음 중 나오는 원시 PCM 청크. */
    val pcmChunks: Flow<ByteArray>

    /** 세그먼트가 닫힐 때마다 완료된 엔트리 1개. */
    val completedSegments: Flow<Segment>

    suspend fun start(recordingId: String)

    suspend fun pause()

    suspend fun resume()

    /** 녹음을 멈춘다. */
    suspend fun stop()

    suspend fun cancel()
}
