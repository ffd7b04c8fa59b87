/*
 * Finalizes a recording session by turning the snapshot's realtime draft lines and recovered audio
 * segments into a stored recording, its draft transcript and its segments. complete() picks the
 * initial status, saves everything, queues segment uploads and may start recognition in this
 * class's own scope. That background job waits for uploads, saves the recognized lines and marks
 * the recording Done or Failed. It then may replace the title with a generated one, but only while
 * the stored title is still the snapshot's title.
 */
package com.norratra.app.recording

import com.norratra.core.model.RealtimeTranscriber
import com.norratra.core.model.RecordedRecognizer
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.Segment
import com.norratra.core.model.SegmentUploader
import com.norratra.core.model.TitleGenerator
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion
import com.norratra.core.model.TranscriptionStatus
import com.norratra.core.model.UploadState
import com.norratra.core.recorder.RecordedAudioSegment

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RecordingSessionFinalizer @Inject constructor(
    private val repository: RecordingRepository,
    private val segmentStore: RecordingSegmentStore,
    private val segmentUploader: SegmentUploader,
    private val uploadPolicy: SegmentUploadPolicy,
    private val segmentsProvider: RecordingSegmentsProvider,
    private val recordedRecognizer: RecordedRecognizer,
    private val recordedRecognitionPolicy: RecordedRecognitionPolicy,
    private val titleGenerator: TitleGenerator,
) {
    // Own scope, independent of the caller, so the background recognition
    // keeps running after complete() has returned.
    private val recordedRecognitionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Segments are queued here only when the upload policy is on; complete() queues all recovered
     * segments again under the same condition.
     */
    fun enqueueProgressiveUpload(segment: Segment) {
        if (uploadPolicy.enabled) segmentUploader.enqueue(segment)
    }

    suspend fun complete(snapshot: RecordingSessionSnapshot): RecordingSessionResult {
        val transcriptDrafts = toTranscriptLines(snapshot.draftLines, snapshot.recordingId)
        val rawSegments = segmentsProvider.recoverSegments(snapshot.recordingId)
            .map { it.toSegment() }
        val attemptSegmentUpload = rawSegments.isNotEmpty() && uploadPolicy.enabled
        val attemptRecognition = rawSegments.isNotEmpty() && recordedRecognitionPolicy.enabled
        // Zero segments fall back to the snapshot's path, one segment uses its own file, and two
        // or more leave the path null.
        val storedAudioPath = when (rawSegments.size) {
            0 -> snapshot.fallbackAudioPath
            1 -> rawSegments.single().path
            else -> null
        }
        // Recognition takes precedence, so with both policies on the draft shows Transcribing
        // rather than PendingUpload.
        val draftStatus = when {
            attemptRecognition -> TranscriptionStatus.Transcribing
            attemptSegmentUpload -> TranscriptionStatus.PendingUpload
            else -> TranscriptionStatus.Done
        }
        val draftRecording = Recording(
            id = snapshot.recordingId,
            title = snapshot.title,
            createdAt = snapshot.startedAt,
            durationMs = snapshot.durationMs,
            audioPath = storedAudioPath,
            status = draftStatus,
            speakerCount = transcriptDrafts.map { it.speakerId }.distinct().size,
        )
        // The recording, lines and segments are stored before any background work starts, so the
        // recognition job finds them already saved.
        repository.upsert(draftRecording)
        repository.saveLines(transcriptDrafts)
        if (rawSegments.isNotEmpty()) segmentStore.saveSegments(rawSegments)
        if (attemptSegmentUpload) {
            rawSegments.forEach(segmentUploader::enqueue)
        }
        // The job is returned to the caller and can be joined or cancelled; complete() itself does
        // not wait for it.
        val recognitionJob = if (attemptRecognition) {
            recordedRecognitionScope.launch {
                runRecordedRecognition(draftRecording, rawSegments, transcriptDrafts)
            }
        } else {
            null
        }
        return RecordingSessionResult(
            recordingId = snapshot.recordingId,
            segments = rawSegments,
            lines = transcriptDrafts,
            recordedRecognitionJob = recognitionJob,
        )
    }

    private suspend fun runRecordedRecognition(
        recording: Recording,
        segments: List<Segment>,
        draftLines: List<TranscriptLine>,
    ) {
        try {
            // Wait for each segment to finish uploading before recognition
            val readySegments = if (uploadPolicy.enabled) {
                // Each segment is awaited in list order, and the result of awaitUploaded replaces
                // the original segment for storage and recognition.
                segments.map { segment -> segmentUploader.awaitUploaded(segment) }
            } else {
                segments
            }
            if (uploadPolicy.enabled) {
                segmentStore.saveSegments(readySegments)
            }
            val recognitionLines = recordedRecognizer.recognize(recording.id, readySegments, null)
            if (recognitionLines.isNotEmpty()) {
                repository.saveLines(recognitionLines)
            }
            // With no recognized lines, the draft lines stay the transcript and are used for the
            // title.
            val titleSourceLines = recognitionLines.ifEmpty { draftLines }
            // For example, recognized lines from speakers 0, 1 and 0 give 2; an empty result keeps
            // the draft's count.
            val finalSpeakerCount = recognitionLines.map { it.speakerId }.distinct()
                .size
                .takeIf { recognitionLines.isNotEmpty() }
                ?: recording.speakerCount
            val finalized = repository.updateTranscriptionState(
                recordingId = recording.id,
                status = TranscriptionStatus.Done,
                speakerCount = finalSpeakerCount,
            )
            // If the state update did not apply, the draft recording is upserted with Done, which
            // also writes back the snapshot's title, path and duration.
            if (!finalized) {
                repository.upsert(
                    recording.copy(
                        status = TranscriptionStatus.Done,
                        speakerCount = finalSpeakerCount,
                    ),
                )
            }
            updateGeneratedTitle(recording, titleSourceLines)
        } catch (cause: CancellationException) {
            throw cause
        } catch (throwable: Throwable) {
            // Mark the recording as Failed; fall back to a full upsert if the
            // state update did not apply.
            val markedFailed = runCatching {
                repository.updateTranscriptionState(
                    recordingId = recording.id,
                    status = TranscriptionStatus.Failed,
                )
            }.getOrDefault(false)
            if (!markedFailed) {
                // The stored record is preferred so the Failed upsert keeps its current fields,
                // with the draft used only if none is stored.
                val currentRecording = repository.get(recording.id) ?: recording
                repository.upsert(currentRecording.copy(status = TranscriptionStatus.Failed))
            }
        }
    }

    private suspend fun updateGeneratedTitle(recording: Recording, lines: List<TranscriptLine>) {
        val transcriptText = lines.joinToString("\n") { it.text }.trim()
        if (transcriptText.isBlank()) return

        // A stored title that differs from the snapshot's title stops generation.
        if (repository.get(recording.id)?.title != recording.title) return

        val generatedTitle = runCatching {
            // Any generator failure, or a blank result after trimming, ends the method without a
            // change.
            titleGenerator.generate(text = transcriptText, maxChars = 15)
        }.getOrNull()?.trim()?.takeIf(String::isNotEmpty) ?: return

        // Only replaces the title if it still matches the one seen before
        // generation; failures are ignored.
        runCatching {
            repository.setTitleIfUnchanged(
                recordingId = recording.id,
                expectedTitle = recording.title,
                title = generatedTitle,
            )
        }
    }

    private fun toTranscriptLines(
        draftLines: List<RealtimeTranscriber.DraftLine>,
        recordingId: String,
    ): List<TranscriptLine> {
        // Non-final lines are kept only past the last final end. For example, finals ending at
        // 4000 and 7000 with non-finals ending at 6500 and 9000 keep both finals and the one
        // ending at 9000.
        val finalLines = draftLines.filter { it.isFinal }
        // With no final lines at all, every draft line is kept.
        val effectiveLines = if (finalLines.isEmpty()) {
            draftLines
        } else {
            val finalEndMs = finalLines.maxOf { it.endMs }
            finalLines + draftLines.filter { !it.isFinal && it.endMs > finalEndMs }
        }
        // Ids are built from the position in the kept list, so for a recording "r1" they are
        // "r1-draft-0", "r1-draft-1" and so on.
        return effectiveLines.mapIndexed { index, draft ->
            TranscriptLine(
                id = "$recordingId-draft-$index",
                recordingId = recordingId,
                version = TranscriptVersion.Draft,
                speakerId = 0,
                startMs = draft.startMs,
                endMs = draft.endMs,
                text = draft.text,
            )
        }
    }

    /**
     * Each recovered segment starts as Pending with no object key, and its id joins the recording
     * id and the segment index.
     */
    private fun RecordedAudioSegment.toSegment(): Segment =
        Segment(
            id = "$recordingId-$index",
            recordingId = recordingId,
            index = index,
            path = file.absolutePath,
            startMs = startMs,
            endMs = endMs,
            upload = UploadState.Pending,
            objectKey = null,
        )
}
