/*
 * Playback state for a detail screen, defaulting to not playable, stopped and with no highlighted
 * line index.
 */
package com.norratra.app.ui.screen

data class DetailPlayerState(
    val canPlay: Boolean = false,
    val isPlaying: Boolean = false,
    val highlightedLineIndex: Int? = null,
)
