/*
 * Focus snapshot that defaults to not paused with no message.
 */
package com.norratra.app.recording

data class AudioFocusState(
    val pausedByFocus: Boolean = false,
    val message: String? = null,
)
