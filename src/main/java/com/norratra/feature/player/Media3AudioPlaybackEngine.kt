/*
 * Implements the playback contract on an ExoPlayer bound to one looper. Every call goes through
 * onPlayerThread. On that looper it runs the operation directly; from other threads it posts the
 * operation and blocks until it finishes, rethrowing any exception on the caller's thread. The
 * player is built from the application context.
 */
package com.norratra.feature.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class Media3AudioPlaybackEngine(
    context: Context,
) : AudioPlaybackEngine {
    /**
     * This is the constructing thread's looper, or the main looper when that thread has none.
     * Every later player call runs on it.
     */
    private val playerLooper: Looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val playerHandler = Handler(playerLooper)
    private val player = ExoPlayer.Builder(context.applicationContext)
        .setLooper(playerLooper)
        .build()

    override fun getCurrentPositionMs(): Long {
        return onPlayerThread {
            player.currentPosition
        }
    }

    override fun load(uri: String) {
        onPlayerThread {
            player.setMediaItem(MediaItem.Builder().setUri(uri).build())
        }
    }

    override fun prepare() {
        onPlayerThread {
            player.prepare()
        }
    }

    override fun play() {
        onPlayerThread {
            player.play()
        }
    }

    override fun pause() {
        onPlayerThread {
            player.pause()
        }
    }

    override fun seekTo(positionMs: Long) {
        onPlayerThread {
            player.seekTo(positionMs.coerceAtLeast(0L))
        }
    }

    override fun release() {
        onPlayerThread {
            player.release()
        }
    }

    // Runs the block on the player's looper, waiting for its result when called from another thread.
    private fun <T> onPlayerThread(block: () -> T): T {
        // Running inline here is required. Posting to this same queue and then waiting on the
        // latch would never return.
        if (Looper.myLooper() == playerLooper) return block()

        val result = AtomicReference<T?>(null)
        val error = AtomicReference<Throwable?>(null)
        val latch = CountDownLatch(1)
        // post returns false when the looper is quitting. countDown sits in finally so the waiting
        // caller is released even when block throws.
        val accepted = playerHandler.post {
            try {
                result.set(block())
            } catch (throwable: Throwable) {
                error.set(throwable)
            } finally {
                latch.countDown()
            }
        }

        check(accepted) { "Media3 player looper is not accepting work." }
        latch.await()
        // Rethrows the block's exception on the calling thread instead of on the looper.
        error.get()?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }
}
