/*
 * Discards all input: the three calls return at once, sendPcm drops every chunk, and lines
 * completes without emitting.
 */
package com.norratra.core.asr

import com.norratra.core.model.RealtimeTranscriber
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoOpRealtimeTranscriber : RealtimeTranscriber {
    override val lines: Flow<RealtimeTranscriber.DraftLine> = emptyFlow()

    override suspend fun connect(recordingId: String) = Unit

    override fun sendPcm(chunk: ByteArray) = Unit

    override suspend fun finish() = Unit
}
