/*
 * Ignores the recording id, the segments and the speaker count, and always returns an empty
 * transcript.
 */
package com.norratra.core.asr

import com.norratra.core.model.RecordedRecognizer
import com.norratra.core.model.Segment
import com.norratra.core.model.TranscriptLine

class NoOpRecordedRecognizer : RecordedRecognizer {
    override suspend fun recognize(
        recordingId: String,
        segments: List<Segment>,
        speakerCount: Int?,
    ): List<TranscriptLine> = emptyList()
}
