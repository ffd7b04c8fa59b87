package com.norratra.feature.player

/**
 * Engine that ignores every command and always reports position 0. It is the controller's default
 * engine.
 */
object NoOpAudioPlaybackEngine : AudioPlaybackEngine {
    override fun load(uri: String) = Unit

    override fun prepare() = Unit

    override fun play() = Unit

    override fun pause() = Unit

    override fun seekTo(positionMs: Long) = Unit

    override fun release() = Unit

    override fun getCurrentPositionMs(): Long = 0L
}
