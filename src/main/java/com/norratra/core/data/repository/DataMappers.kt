/*
 * Internal extension functions convert between Room entities and domain models, one pair per type,
 * copying fields by name. Every pair is a direct copy except Recording. There, the entity's
 * speakerCount can be null but the model's cannot, so reading substitutes 0. Writing then stores
 * that 0 back. For example, an entity with speakerCount null loads as a Recording with 0. After
 * the next upsert it is stored as 0, not null.
 */
package com.norratra.core.data.repository

import com.norratra.core.data.db.HighlightEntity
import com.norratra.core.data.db.MarkerEntity
import com.norratra.core.data.db.RecordingEntity
import com.norratra.core.data.db.SegmentEntity
import com.norratra.core.data.db.SpeakerEntity
import com.norratra.core.data.db.TranscriptLineEntity
import com.norratra.core.model.Highlight
import com.norratra.core.model.Marker
import com.norratra.core.model.Recording
import com.norratra.core.model.Segment
import com.norratra.core.model.Speaker
import com.norratra.core.model.TranscriptLine

/**
 * A missing speaker count becomes 0, so callers never handle null here.
 */
internal fun RecordingEntity.toModel(): Recording = Recording(
    id = id,
    title = title,
    createdAt = createdAt,
    durationMs = durationMs,
    audioPath = audioPath,
    status = status,
    speakerCount = speakerCount ?: 0,
)

/**
 * Writes the model's count as is, so an earlier null comes back as 0.
 */
internal fun Recording.toEntity(): RecordingEntity = RecordingEntity(
    id = id,
    title = title,
    createdAt = createdAt,
    durationMs = durationMs,
    audioPath = audioPath,
    status = status,
    speakerCount = speakerCount,
)

/**
 * version and speakerId are copied unchanged, so a line keeps the same version on its way to
 * storage and back.
 */
internal fun TranscriptLine.toEntity(): TranscriptLineEntity = TranscriptLineEntity(
    id = id,
    recordingId = recordingId,
    version = version,
    speakerId = speakerId,
    startMs = startMs,
    endMs = endMs,
    text = text,
)

internal fun TranscriptLineEntity.toModel(): TranscriptLine = TranscriptLine(
    id = id,
    recordingId = recordingId,
    version = version,
    speakerId = speakerId,
    startMs = startMs,
    endMs = endMs,
    text = text,
)

/**
 * The upload state and objectKey pass through untouched in both directions.
 */
internal fun Segment.toEntity(): SegmentEntity = SegmentEntity(
    id = id,
    recordingId = recordingId,
    index = index,
    path = path,
    startMs = startMs,
    endMs = endMs,
    upload = upload,
    objectKey = objectKey,
)

internal fun SegmentEntity.toModel(): Segment = Segment(
    id = id,
    recordingId = recordingId,
    index = index,
    path = path,
    startMs = startMs,
    endMs = endMs,
    upload = upload,
    objectKey = objectKey,
)

/**
 * Speaker has no id of its own; only recordingId and speakerId identify it.
 */
internal fun Speaker.toEntity(): SpeakerEntity = SpeakerEntity(
    recordingId = recordingId,
    speakerId = speakerId,
    displayName = displayName,
)

internal fun SpeakerEntity.toModel(): Speaker = Speaker(
    recordingId = recordingId,
    speakerId = speakerId,
    displayName = displayName,
)

internal fun Highlight.toEntity(): HighlightEntity = HighlightEntity(
    id = id,
    recordingId = recordingId,
    atMs = atMs,
    note = note,
)

internal fun HighlightEntity.toModel(): Highlight = Highlight(
    id = id,
    recordingId = recordingId,
    atMs = atMs,
    note = note,
)

/**
 * createdAt is carried in both directions rather than being regenerated.
 */
internal fun Marker.toEntity(): MarkerEntity = MarkerEntity(
    id = id,
    recordingId = recordingId,
    timestampMs = timestampMs,
    label = label,
    createdAt = createdAt,
)

internal fun MarkerEntity.toModel(): Marker = Marker(
    id = id,
    recordingId = recordingId,
    timestampMs = timestampMs,
    label = label,
    createdAt = createdAt,
)
