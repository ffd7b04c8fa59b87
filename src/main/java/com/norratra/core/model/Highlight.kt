/*
 * Domain highlight: a point atMs in one recording, with an optional note.
 */
package com.norratra.core.model

data class Highlight(
    val id: String,
    val recordingId: String,
    val atMs: Long,
    val note: String?,
)
