/*
 * Audio focus control that publishes its pause state through a StateFlow.
 */
package com.norratra.app.recording

import kotlinx.coroutines.flow.StateFlow

interface AudioFocusController {
    val state: StateFlow<AudioFocusState>
    fun request(): Boolean
    fun abandon()
}
