/*
 * Saves domain segments by turning each Segment into a SegmentEntity with the same fields and
 * handing the whole list to the DAO's upsertSegments in one call, as the RecordingSegmentStore
 * implementation.
 */
package com.norratra.app.recording

import com.norratra.core.data.db.RecordingDao
import com.norratra.core.data.db.SegmentEntity
import com.norratra.core.model.Segment
import javax.inject.Inject

class RoomRecordingSegmentStore @Inject constructor(
    private val recordingDao: RecordingDao,
) : RecordingSegmentStore {
    override suspend fun saveSegments(segments: List<Segment>) {
        recordingDao.upsertSegments(
            segments.map {
                // Fields are copied one to one, so a field added to Segment must also be mapped
                // here to reach the DAO.
                SegmentEntity(
                    id = it.id,
                    recordingId = it.recordingId,
                    index = it.index,
                    path = it.path,
                    startMs = it.startMs,
                    endMs = it.endMs,
                    upload = it.upload,
                    objectKey = it.objectKey,
                )
            },
        )
    }
}
