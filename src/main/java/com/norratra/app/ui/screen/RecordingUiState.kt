/*
 * Snapshot of a recording screen keyed by id, holding elapsed time, pause flags, amplitude, draft
 * lines, markers and optional messages; every field except id has a default.
 */
package com.norratra.app.ui.screen

data class RecordingUiState(
    val id: String,
    val elapsedMs: Long = 0L,
    val isPaused: Boolean = false,
    val amplitude: Int = 0,
    val lines: List<DraftLineUi> = emptyList(),
    val markers: List<Long> = emptyList(),
    val markerFeedback: String? = null,
    val asrMessage: String? = null,
    val isPausedByFocus: Boolean = false,
    val focusPauseMessage: String? = null,
    val isFinishing: Boolean = false,
)
