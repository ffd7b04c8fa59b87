/*
 * Drives an AudioPlaybackEngine and ties its playback position to a list of transcript lines.
 * Loading checks the file, gives the engine a file URI, prepares it and seeks only when the start
 * is positive. Seeking by line and looking up the highlighted line both go through
 * AudioTextPositionMapper, using the stored lines that setTranscriptLines replaces. Call release
 * when the engine is no longer needed.
 */
package com.norratra.feature.player

import android.content.Context
import com.norratra.core.model.TranscriptLine
import java.io.File

class AudioTextPlayerController(
    private val playbackEngine: AudioPlaybackEngine = NoOpAudioPlaybackEngine,
    initialLines: List<TranscriptLine> = emptyList(),
) {
    /**
     * Read by every line seek and highlight query. With an empty list, seekToLine(Int) and
     * currentHighlightedLineIndex both return null.
     */
    private var transcriptLines: List<TranscriptLine> = initialLines

    fun setTranscriptLines(lines: List<TranscriptLine>) {
        transcriptLines = lines
    }

    fun loadLocalM4a(file: File, startPositionMs: Long = 0L): Long {
        // Both checks throw IllegalArgumentException before the engine is touched, so a rejected
        // file leaves the current media loaded.
        require(file.isFile) { "Audio file must exist: ${file.path}" }
        require(file.extension.equals("m4a", ignoreCase = true)) { "Audio file must be a .m4a file: ${file.name}" }
        // Negative starts clamp to 0, e.g. -500 becomes 0, which also skips the seek below. The
        // clamped value is what gets returned.
        val target = startPositionMs.coerceAtLeast(0L)
        playbackEngine.load(file.toURI().toString())
        playbackEngine.prepare()
        if (target > 0L) {
            playbackEngine.seekTo(target)
        }
        return target
    }

    fun play() {
        playbackEngine.play()
    }

    fun pause() {
        playbackEngine.pause()
    }

    fun release() {
        playbackEngine.release()
    }

    fun seekTo(positionMs: Long): Long {
        val target = positionMs.coerceAtLeast(0L)
        playbackEngine.seekTo(target)
        return target
    }

    fun seekToLine(lineIndex: Int): Long? {
        // Null when lineIndex is outside the list, and then the engine is not asked to seek.
        val target = AudioTextPositionMapper.seekTargetForLineIndex(transcriptLines, lineIndex) ?: return null
        playbackEngine.seekTo(target)
        return target
    }

    fun seekToLine(line: TranscriptLine): Long {
        val target = AudioTextPositionMapper.seekTargetForLine(line)
        playbackEngine.seekTo(target)
        return target
    }

    fun currentHighlightedLineIndex(): Int? {
        // Queries the engine's position on each call, so polling this tracks playback as it
        // advances.
        return AudioTextPositionMapper.positionToCurrentLineIndex(
            lines = transcriptLines,
            positionMs = playbackEngine.getCurrentPositionMs(),
        )
    }

    companion object {
        /**
         * Builds a controller backed by ExoPlayer through Media3AudioPlaybackEngine.
         */
        fun media3(
            context: Context,
            initialLines: List<TranscriptLine> = emptyList(),
        ): AudioTextPlayerController {
            return AudioTextPlayerController(
                playbackEngine = Media3AudioPlaybackEngine(context),
                initialLines = initialLines,
            )
        }
    }
}
