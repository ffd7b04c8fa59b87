/*
 * Implements Recorder without capturing audio: each control call only moves a
 * RecorderStateMachine, whose state flow it exposes, while the amplitude, PCM and segment flows
 * complete without emitting.
 */
package com.norratra.core.recorder

import com.norratra.core.model.RecordState
import com.norratra.core.model.Recorder
import com.norratra.core.model.Segment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

class NoOpRecorder : Recorder {
    private val stateMachine = RecorderStateMachine()
    override val state: StateFlow<RecordState> = stateMachine.state
    override val amplitude: Flow<Int> = emptyFlow()
    override val pcmChunks: Flow<ByteArray> = emptyFlow()
    override val completedSegments = emptyFlow<Segment>()

    override suspend fun start(recordingId: String) {
        // Throws IllegalArgumentException unless the state is Idle; recordingId is not used.
        stateMachine.start()
    }

    override suspend fun pause() {
        stateMachine.pause()
    }

    override suspend fun resume() {
        stateMachine.resume()
    }

    override suspend fun stop() {
        // Stopping is set only from Recording or Paused and is replaced by Idle right away, so
        // state collectors may never see it.
        stateMachine.beginStopping()
        stateMachine.reset()
    }

    override suspend fun cancel() {
        // Returns to Idle from any state without passing through Stopping.
        stateMachine.reset()
    }
}
