/*
 * Immutable display line carrying an id, its text, a final flag and start and end time values.
 */
package com.norratra.app.ui.screen

data class DraftLineUi(
    val id: String,
    val text: String,
    val isFinal: Boolean,
    val startMs: Long,
    val endMs: Long,
)
