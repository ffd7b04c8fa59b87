/*
 * Persistence hook that saves a batch of Segment values from a coroutine.
 */
package com.norratra.app.recording

import com.norratra.core.model.Segment

interface RecordingSegmentStore {
    suspend fun saveSegments(segments: List<Segment>)
}
