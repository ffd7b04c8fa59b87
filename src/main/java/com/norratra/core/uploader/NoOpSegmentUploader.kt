/*
 * Stands in for a SegmentUploader when uploading is off: enqueue drops segments, states never
 * emits, and awaitUploaded fails.
 */
package com.norratra.core.uploader

import com.norratra.core.model.Segment
import com.norratra.core.model.SegmentUploader
import com.norratra.core.model.UploadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoOpSegmentUploader : SegmentUploader {
    override val states: Flow<Pair<String, UploadState>> = emptyFlow()

    override fun enqueue(segment: Segment) = Unit

    override suspend fun awaitUploaded(segment: Segment): Segment {
        // Throws IllegalStateException, so callers awaiting an upload must handle failure.
        error("Segment upload is not configured.")
    }
}
