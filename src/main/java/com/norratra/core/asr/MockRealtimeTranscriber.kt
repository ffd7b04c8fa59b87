/*
 * Forwards each RealtimeTranscriber call unchanged to a private OkHttpRealtimeTranscriber that it
 * creates itself.
 */
package com.norratra.core.asr

import com.norratra.core.model.RealtimeTranscriber
import kotlinx.coroutines.flow.Flow

@Deprecated(
    message = "Use OkHttpRealtimeTranscriber. This wrapper keeps the app binding source-compatible.",
    replaceWith = ReplaceWith("OkHttpRealtimeTranscriber"),
)
class MockRealtimeTranscriber : RealtimeTranscriber {
    private val delegate = OkHttpRealtimeTranscriber()

    /**
     * Exposes the delegate's own flow, so collectors receive exactly the lines the delegate emits.
     */
    override val lines: Flow<RealtimeTranscriber.DraftLine> = delegate.lines

    override suspend fun connect(recordingId: String) {
        delegate.connect(recordingId)
    }

    override fun sendPcm(chunk: ByteArray) {
        delegate.sendPcm(chunk)
    }

    override suspend fun finish() {
        delegate.finish()
    }
}
