/*
 * Holds recorder settings: how long each segment lasts and whether encoded output is on; a
 * non-positive duration fails construction.
 */
package com.norratra.core.recorder

data class AndroidAudioRecorderConfig(
    val segmentDurationMs: Long = DEFAULT_SEGMENT_DURATION_MS,
    val encodedOutputEnabled: Boolean = true,
) {
    init {
        require(segmentDurationMs > 0) { "segmentDurationMs must be positive" }
    }

    companion object {
        /**
         * 15 minutes: 15 * 60 * 1,000 = 900,000 ms.
         */
        const val DEFAULT_SEGMENT_DURATION_MS = 15 * 60 * 1_000L
    }
}
