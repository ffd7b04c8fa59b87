/*
 * Tracks the recorder lifecycle as a StateFlow: Idle goes to Recording, Recording and Paused
 * switch back and forth, either can move to Stopping, and reset returns to Idle. Only start
 * enforces its precondition; the other transitions ignore calls made from other states.
 */
package com.norratra.core.recorder

import com.norratra.core.model.RecordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RecorderStateMachine {
    private val mutableState = MutableStateFlow<RecordState>(RecordState.Idle)
    val state: StateFlow<RecordState> = mutableState

    fun start() {
        // Fails with the current state in the message, so a second start without a reset throws.
        require(mutableState.value == RecordState.Idle) {
            "Recorder can only start from Idle, was ${mutableState.value}"
        }
        mutableState.value = RecordState.Recording
    }

    fun pause() {
        if (mutableState.value == RecordState.Recording) {
            mutableState.value = RecordState.Paused
        }
    }

    fun resume() {
        if (mutableState.value == RecordState.Paused) {
            mutableState.value = RecordState.Recording
        }
    }

    fun beginStopping() {
        if (mutableState.value == RecordState.Recording || mutableState.value == RecordState.Paused) {
            mutableState.value = RecordState.Stopping
        }
    }

    /**
     * Has no condition, so it leaves any state, including Stopping.
     */
    fun reset() {
        mutableState.value = RecordState.Idle
    }
}
