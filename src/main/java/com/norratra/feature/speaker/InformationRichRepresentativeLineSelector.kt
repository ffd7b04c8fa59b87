/*
 * Picks a few representative transcript lines for one speaker. It keeps that speaker's non-blank
 * lines and drops texts that repeat when trimmed and lowercased. It then ranks them by an
 * information score, keeps the top few and returns them in start-time order.
 */
package com.norratra.feature.speaker

import com.norratra.core.model.TranscriptLine

class InformationRichRepresentativeLineSelector(
    private val maximumCount: Int = 3,
) : RepresentativeLineSelector {

    init {
        // Construction throws IllegalArgumentException for any count outside 2..3.
        require(maximumCount in 2..3) {
            "maximumCount must keep representative lines in the 2..3 range"
        }
    }

    override fun select(lines: List<TranscriptLine>, speakerId: Int): List<TranscriptLine> =
        lines.asSequence()
            .filter { it.speakerId == speakerId }
            .filter { it.text.isNotBlank() }
            .distinctBy { it.text.trim().lowercase() }
            .sortedWith(
                compareByDescending<TranscriptLine> { informationScore(it.text) }
                    .thenByDescending { it.text.trim().length }
                    .thenBy { it.startMs }
                    .thenBy { it.id },
            )
            .take(maximumCount)
            .sortedBy { it.startMs }
            .toList()

    // Longer lines with more (and more varied) non-filler words score higher; filler words cost points.
    private fun informationScore(text: String): Int {
        val normalized = text.trim()
        val tokens = TOKEN_REGEX.findAll(normalized.lowercase())
            .map { it.value }
            .toList()
        val fillerCount = tokens.count { it in FILLER_WORDS }
        val meaningfulTokens = tokens.filterNot { it in FILLER_WORDS }
        // Example: "um okay great plan" has 18 characters, 2 meaningful tokens, 2 distinct and 2
        // filler, so it scores 18+20+16-12 = 42.
        return normalized.length +
            (meaningfulTokens.size * TokenWeight) +
            (meaningfulTokens.distinct().size * DistinctTokenWeight) -
            (fillerCount * FillerPenalty)
    }

    private companion object {
        private const val TokenWeight = 10
        private const val DistinctTokenWeight = 8
        private const val FillerPenalty = 6
        private val TOKEN_REGEX = Regex("[\\p{L}\\p{N}']+")
        private val FILLER_WORDS = setOf(
            "um",
            "uh",
            "yeah",
            "yes",
            "ok",
            "okay",
            "right",
            "like",
        )
    }
}
