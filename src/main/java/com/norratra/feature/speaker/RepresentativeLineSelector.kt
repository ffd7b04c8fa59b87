/*
 * Contract for choosing which of one speaker's transcript lines represent that speaker.
 */
package com.norratra.feature.speaker

import com.norratra.core.model.TranscriptLine

interface RepresentativeLineSelector {
    fun select(lines: List<TranscriptLine>, speakerId: Int): List<TranscriptLine>
}
