package com.norratra.core.model

import java.io.IOException
import kotlinx.coroutines.flow.Flow

/**
 * enqueue returns without waiting, while awaitUploaded suspends and can throw IOException, so
 * callers must handle failure.
 */
interface SegmentUploader {
    /** Enqueue a segment for upload. */
    fun enqueue(segment: Segment)

    /**
     * Suspend until this segment has been uploaded.
     * May throw IOException.
     */
    @Throws(IOException::class)
    suspend fun awaitUploaded(segment: Segment): Segment

    /**
     * Stream of (id, upload state) updates.
     */
    val states: Flow<Pair<String, UploadState>>
}
