/*
 * Carries one switch for recognition of recorded audio.
 */
package com.norratra.app.recording

data class RecordedRecognitionPolicy(
    val enabled: Boolean,
)
