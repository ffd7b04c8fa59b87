/*
 * Converts between playback positions in milliseconds and transcript line indexes, treating
 * negative timestamps as zero.
 */
package com.norratra.feature.player

import com.norratra.core.model.TranscriptLine

object AudioTextPositionMapper {
    fun positionToCurrentLineIndex(
        lines: List<TranscriptLine>,
        positionMs: Long,
    ): Int? {
        if (positionMs < 0L) return null
        // When line ranges overlap, the earliest line in the list wins.
        val index = lines.indexOfFirst { line ->
            val startMs = line.startMs.coerceAtLeast(0L)
            // Each line covers the half-open range [start, end). For example, start 1000 and end
            // 800 become [1000, 1000), which matches no position.
            val endMs = line.endMs.coerceAtLeast(startMs)
            positionMs >= startMs && positionMs < endMs
        }
        return index.takeIf { it >= 0 }
    }

    fun seekTargetForLine(line: TranscriptLine): Long {
        return line.startMs.coerceAtLeast(0L)
    }

    fun seekTargetForLineIndex(
        lines: List<TranscriptLine>,
        lineIndex: Int,
    ): Long? {
        return lines.getOrNull(lineIndex)
            ?.let(::seekTargetForLine)
    }
}
