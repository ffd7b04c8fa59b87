/*
 * Playback contract: load a URI, prepare, play, pause, seek, release, report position.
 */
package com.norratra.feature.player

interface AudioPlaybackEngine {
    fun load(uri: String)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun release()
    fun getCurrentPositionMs(): Long
}
