/*
 * At startup, finds recordings left in the Recording state and either finalizes them from their
 * audio or marks them Failed. Candidates come from manifest files in the recordings directory and
 * from database rows still in Recording, merged by id and handled in sorted order. A candidate is
 * skipped if the active registry still holds it or if its current row has already left Recording.
 * Manifest candidates are rebuilt from the manifest and their .m4a file, and bare candidates from
 * their audio file and a duration. Each rebuild goes through the finalizer and then gets its audio
 * path filled in.
 */
package com.norratra.app.recording

import android.content.Context
import android.util.Log
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.TranscriptionStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * True only for an existing regular file of at least one byte; a missing path, a directory or a
 * zero-length file all give false.
 */
internal fun File.isUsableFile(): Boolean = isFile && length() > 0L

class StartupRecoveryUseCase(
    private val recordingsDir: File,
    private val repository: RecordingRepository,
    private val finalizer: RecordingSessionFinalizer,
    private val activeRecordingRegistry: ActiveRecordingRegistry,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::currentTimeMillis,
    private val audioDurationReader: AudioDurationReader = MediaMetadataAudioDurationReader(),
) {
    /**
     * Supplies production defaults: filesDir/recordings, Dispatchers.IO, the system clock and a
     * MediaMetadata-based duration reader.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        repository: RecordingRepository,
        finalizer: RecordingSessionFinalizer,
        activeRecordingRegistry: ActiveRecordingRegistry,
    ) : this(
        recordingsDir = File(context.filesDir, RECORDINGS_DIR),
        repository = repository,
        finalizer = finalizer,
        activeRecordingRegistry = activeRecordingRegistry,
    )

    suspend fun recoverInterruptedRecordings(): StartupRecoveryResult =
        withContext(ioDispatcher) {
            val recoveredIds = mutableListOf<String>()
            val skippedActiveIds = mutableListOf<String>()
            val skippedExistingIds = mutableListOf<String>()
            val skippedInvalidIds = mutableListOf<String>()

            // A missing directory is not fatal, and candidates then come only from database rows;
            // listFiles can return null, hence orEmpty.
            val manifests =
                if (recordingsDir.isDirectory) {
                    recordingsDir
                        .listFiles()
                        .orEmpty()
                        .filter { file -> file.isFile && file.name.endsWith(MANIFEST_SUFFIX) }
                        .sortedBy { it.name }
                } else {
                    log("recordings dir missing; startup recovery will only inspect database rows")
                    emptyList()
                }
            // A manifest's id is its file name minus the suffix, e.g. abc.segments.tsv gives abc.
            val manifestsById = manifests.associateBy { it.name.removeSuffix(MANIFEST_SUFFIX) }
            // Takes one snapshot of the recordings flow; rows in Recording are candidates even
            // when they have no manifest.
            val recordingRows =
                repository
                    .observeRecordings()
                    .first()
                    .filter { it.status == TranscriptionStatus.Recording }
                    .sortedBy { it.id }
            val recordingRowsById = recordingRows.associateBy { it.id }
            // The set union drops an id found both as a manifest and as a row, so each id is
            // handled once.
            val candidateIds = (manifestsById.keys + recordingRowsById.keys).sorted()
            log("startup recovery scanning manifests=${manifests.size} recordingRows=${recordingRows.size}")

            candidateIds.forEach { recordingId ->
                runCatching {
                    if (activeRecordingRegistry.isActive(recordingId)) {
                        skippedActiveIds += recordingId
                        log("skip active recording id=$recordingId")
                        return@forEach
                    }

                    // Re-reads the row rather than trusting the snapshot, and a row no longer in
                    // Recording counts as finalized; a missing row does not stop recovery.
                    val existing = repository.get(recordingId)
                    if (existing != null && existing.status != TranscriptionStatus.Recording) {
                        skippedExistingIds += recordingId
                        log("skip already finalized recording id=$recordingId status=${existing.status}")
                        return@forEach
                    }

                    val manifestFile = manifestsById[recordingId]
                    // Prefers the freshly read row and falls back to the snapshot row; this is
                    // null for a manifest that has no row.
                    val staleRecording = existing ?: recordingRowsById[recordingId]
                    if (manifestFile != null) {
                        // Manifest recovery always uses <id>.m4a in the recordings directory and
                        // ignores the row's audioPath.
                        val primaryAudio = File(recordingsDir, "$recordingId.m4a")
                        val manifest =
                            RecordingRecoveryManifest.read(
                                recordingId = recordingId,
                                manifestFile = manifestFile,
                                recordingsDir = recordingsDir,
                            )
                        // Empty or missing audio, or a manifest that cannot be read, marks the
                        // recording Failed and reports it as invalid.
                        if (!primaryAudio.isUsableFile() || manifest == null) {
                            skippedInvalidIds += recordingId
                            markRecordingFailed(recordingId, staleRecording)
                            log("skip invalid orphan candidate id=$recordingId")
                            return@forEach
                        }
                        recoverFromManifest(recordingId, primaryAudio, manifest)
                        recoveredIds += recordingId
                        log("recovered interrupted recording id=$recordingId durationMs=${manifest.durationMs}")
                    } else {
                        // Without a manifest, the row's audioPath is used when it is not blank.
                        val primaryAudio = primaryAudioFile(recordingId, staleRecording)
                        if (!primaryAudio.isUsableFile()) {
                            skippedInvalidIds += recordingId
                            markRecordingFailed(recordingId, staleRecording)
                            log("mark missing bare recording failed id=$recordingId")
                            return@forEach
                        }
                        // The probed duration wins; a stored duration is used only when positive,
                        // e.g. a null probe and a stored 90000 give 90000.
                        val durationMs =
                            audioDurationReader.durationMs(primaryAudio)
                                ?: staleRecording?.durationMs?.takeIf { it > 0L }
                        // Also catches a probed duration of zero or less, which the elvis fallback
                        // lets through.
                        if (durationMs == null || durationMs <= 0L) {
                            skippedInvalidIds += recordingId
                            markRecordingFailed(recordingId, staleRecording)
                            log("mark unreadable bare recording failed id=$recordingId")
                            return@forEach
                        }
                        recoverFromBareAudio(
                            recordingId = recordingId,
                            existingRecording = staleRecording,
                            primaryAudio = primaryAudio,
                            durationMs = durationMs,
                        )
                        recoveredIds += recordingId
                        log("recovered bare interrupted recording id=$recordingId path=${primaryAudio.absolutePath}")
                    }
                }.onFailure { error ->
                    // Cancellation must propagate instead of being counted as a failed candidate.
                    if (error is CancellationException) throw error
                    // Any other exception counts the id as invalid and moves on to the next
                    // candidate.
                    skippedInvalidIds += recordingId
                    logWarn("failed to recover candidate id=$recordingId", error)
                }
            }

            StartupRecoveryResult(
                recoveredIds = recoveredIds,
                skippedActiveIds = skippedActiveIds,
                skippedExistingIds = skippedExistingIds,
                skippedInvalidIds = skippedInvalidIds,
            )
        }

    /**
     * Uses no transcript lines and a default title built from the estimated start time.
     */
    private suspend fun recoverFromManifest(
        recordingId: String,
        primaryAudio: File,
        manifest: RecordingRecoveryManifest,
    ) {
        val startedAt = manifest.estimateStartedAt(clock())
        val result =
            RecordingSessionSnapshot(
                recordingId = recordingId,
                title = defaultRecordingTitle(startedAt),
                startedAt = startedAt,
                durationMs = manifest.durationMs,
                fallbackAudioPath = primaryAudio.absolutePath,
                draftLines = emptyList(),
            )
        finalizer.complete(result)
        ensurePlayableFallback(recordingId, primaryAudio.absolutePath)
    }

    /**
     * Keeps the row's title and createdAt when a row exists.
     */
    private suspend fun recoverFromBareAudio(
        recordingId: String,
        existingRecording: Recording?,
        primaryAudio: File,
        durationMs: Long,
    ) {
        // Without a row, the start is the file's modification time (or now if that is 0) minus the
        // duration, floored at zero; e.g. 500000 minus 120000 gives 380000.
        val startedAt =
            existingRecording?.createdAt
                ?: ((primaryAudio.lastModified().takeIf { it > 0L } ?: clock()) - durationMs)
                    .coerceAtLeast(0L)
        val result =
            RecordingSessionSnapshot(
                recordingId = recordingId,
                title = existingRecording?.title ?: defaultRecordingTitle(startedAt),
                startedAt = startedAt,
                durationMs = durationMs,
                fallbackAudioPath = primaryAudio.absolutePath,
                draftLines = emptyList(),
            )
        finalizer.complete(result)
        ensurePlayableFallback(recordingId, primaryAudio.absolutePath)
    }

    private fun primaryAudioFile(
        recordingId: String,
        existingRecording: Recording?,
    ): File = existingRecording?.audioPath?.takeIf { it.isNotBlank() }?.let(::File)
        ?: File(recordingsDir, "$recordingId.m4a")

    /**
     * Tries a status-only update first; if that returns false and a row snapshot exists, the whole
     * row is written back as Failed. With no row at all, nothing is written.
     */
    private suspend fun markRecordingFailed(
        recordingId: String,
        existingRecording: Recording?,
    ) {
        val updated = repository.updateTranscriptionState(recordingId, TranscriptionStatus.Failed)
        if (!updated && existingRecording != null) {
            repository.upsert(existingRecording.copy(status = TranscriptionStatus.Failed))
        }
    }

    /**
     * Takes the latest positive modification time among the segment files and the manifest's file
     * and subtracts the duration; e.g. 1060000 minus 60000 gives 1000000. If every time is 0,
     * defaultNow is used.
     */
    private fun RecordingRecoveryManifest.estimateStartedAt(defaultNow: Long): Long {
        val latestModified =
            (segments.map { it.file.lastModified() } + file.lastModified())
                .filter { it > 0L }
                .maxOrNull()
                ?: defaultNow
        return (latestModified - durationMs).coerceAtLeast(0L)
    }

    /**
     * Runs after finalizer.complete and re-reads the row; a null audioPath gets the primary audio
     * path. If the row is missing, nothing changes.
     */
    private suspend fun ensurePlayableFallback(
        recordingId: String,
        fallbackAudioPath: String,
    ) {
        val recovered = repository.get(recordingId) ?: return
        if (recovered.audioPath == null) {
            repository.upsert(recovered.copy(audioPath = fallbackAudioPath))
        }
    }

    /**
     * Exceptions from android.util.Log are swallowed, so logging cannot fail a candidate or the
     * whole pass.
     */
    private fun log(message: String) {
        runCatching {
            Log.d(TAG, message)
        }
    }

    private fun logWarn(
        message: String,
        error: Throwable,
    ) {
        runCatching {
            Log.w(TAG, message, error)
        }
    }

    private companion object {
        const val TAG = "StartupRecovery"
        const val RECORDINGS_DIR = "recordings"
        const val MANIFEST_SUFFIX = ".segments.tsv"
    }
}
