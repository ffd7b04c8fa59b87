/*
 * Uploads recorded audio segments over HTTP and keeps a crash-safe checkpoint of every segment's
 * state, so the work survives a restart. enqueue and requeueFailed add segments to the pending map
 * under stateLock and start one worker coroutine. The worker picks segments in order and uploads
 * each one with retries and backoff. For a new file, an upload is an init call, a PUT to the
 * returned URL, and then a session registration. Every change to the completed, pending or failed
 * maps is written to the checkpoint file while the lock is held. State changes are broadcast on
 * states, and awaitUploaded polls the same maps until the segment is done, has failed for good, or
 * times out.
 */
package com.norratra.core.uploader

import com.norratra.core.model.Segment
import com.norratra.core.model.SegmentUploader
import com.norratra.core.model.UploadState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class HttpSegmentUploader(
    private val config: UploaderConfig,
) : SegmentUploader,
    AutoCloseable {
    /**
     * Record of a finished upload; recordingId is empty and index is -1 when read from a
     * single-field checkpoint line.
     */
    private data class CompletedSegment(
        val id: String,
        val recordingId: String,
        val index: Int,
        val objectKey: String,
    )

    /**
     * In-memory form of the checkpoint file, used only while loading; the same id may sit in more
     * than one map.
     */
    private data class Checkpoint(
        val completed: MutableMap<String, CompletedSegment> = mutableMapOf(),
        val pending: MutableMap<String, Segment> = mutableMapOf(),
        val failed: MutableMap<String, Segment> = mutableMapOf(),
    )

    /**
     * One parsed checkpoint line, tagged by its first field as done, pending or failed.
     */
    private sealed interface CheckpointRecord {
        data class Done(
            val segment: CompletedSegment,
        ) : CheckpointRecord

        data class Pending(
            val segment: Segment,
        ) : CheckpointRecord

        data class Failed(
            val segment: Segment,
        ) : CheckpointRecord
    }

    private val moshi = Moshi.Builder().build()
    /**
     * Untyped JSON object adapter, used both to build request bodies and to read responses.
     */
    private val mapAdapter: JsonAdapter<MutableMap<String, Any>> =
        moshi.adapter<MutableMap<String, Any>>(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Any::class.java,
            ),
        )

    /**
     * Field order matters: the checkpoint is read first, then pending, failed, completed and the
     * per-recording index are derived from it, and buildCompletedIndex reads
     * completedSegmentsById, so that field must be set before it.
     */
    private val checkpoint = loadCheckpoint()
    /**
     * SupervisorJob keeps one failed child, such as a recovery launch, from cancelling the worker
     * or the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + config.dispatcher)
    /**
     * Replay gives late subscribers the last 64 updates, and extra capacity lets tryEmit succeed
     * while slow collectors fall behind by up to 64 more.
     */
    private val mutableStates =
        MutableSharedFlow<Pair<String, UploadState>>(
            replay = STATE_REPLAY,
            extraBufferCapacity = STATE_BUFFER_CAPACITY,
        )
    /**
     * Segments that failed in an earlier run are queued again at startup but stay in failed until
     * they complete or fail anew.
     */
    private val pending = (checkpoint.pending + checkpoint.failed).toMutableMap()
    private val failed = checkpoint.failed.toMutableMap()
    /**
     * Ids in failed that a delayed requeue will retry; failed ids missing here are terminal for
     * awaitUploaded.
     */
    private val recoverableFailedSegments = mutableSetOf<String>()
    private val completedSegmentsById = checkpoint.completed.toMutableMap()
    /**
     * Per recording, the indexes already uploaded; nextUploadableSegment uses it to keep uploads
     * in index order.
     */
    private val completedIndexesByRecording: MutableMap<String, MutableSet<Int>> = buildCompletedIndex()
    /**
     * Guards every map above and the worker field; the checkpoint file is also only written while
     * holding it.
     */
    private val stateLock = Any()
    private var worker: Job? = null

    override val states: Flow<Pair<String, UploadState>> = mutableStates

    /**
     * Resumes queued work from the checkpoint without waiting for a new enqueue.
     */
    init {
        synchronized(stateLock) {
            if (pending.isNotEmpty()) {
                worker = scope.launch { processPendingQueue() }
            }
        }
    }

    /**
     * A segment already done only gets a Done state again; anything else replaces its pending
     * entry, clears any failure, and is persisted before the worker is started.
     */
    override fun enqueue(segment: Segment) {
        if (isCompleted(segment.id)) {
            emitState(segment.id, UploadState.Done)
            return
        }

        synchronized(stateLock) {
            failed.remove(segment.id)
            recoverableFailedSegments.remove(segment.id)
            pending[segment.id] = segment
            writeCheckpointLocked()
            val currentWorker = worker
            // A worker that is missing or finished is replaced, so at most one worker runs from
            // these calls.
            if (currentWorker?.isActive != true) {
                worker = scope.launch { processPendingQueue() }
            }
        }
    }

    /**
     * Returns a copy of the segment marked Done with its objectKey, or throws IOException on
     * terminal failure or timeout.
     */
    override suspend fun awaitUploaded(segment: Segment): Segment {
        val completed = completedSegment(segment.id)
        if (completed != null) {
            return segment.asCompleted(completed)
        }

        enqueue(segment)

        val deadlineMs = System.currentTimeMillis() + AWAIT_UPLOAD_TIMEOUT_MS
        while (true) {
            val current = completedSegment(segment.id)
            if (current != null) {
                return segment.asCompleted(current)
            }
            // A recoverable failure keeps the wait going because markFailed will requeue the
            // segment after recoveryRetryDelayMs.
            when (failureState(segment.id)) {
                FailureState.Terminal -> throw IOException("Segment upload failed: ${segment.id}")
                null, FailureState.Recovering ->
                    if (System.currentTimeMillis() >= deadlineMs) {
                        throw IOException("Timed out waiting for segment upload: ${segment.id}")
                    } else {
                        delay(AWAIT_UPLOAD_POLL_MS)
                    }
            }
        }
    }

    /**
     * Cancels the worker, pending recovery requeues and any buffered state emits; the HTTP client
     * is left alone.
     */
    override fun close() {
        scope.coroutineContext[Job]?.cancel()
    }

    private suspend fun processPendingQueue() {
        while (true) {
            // Waits before each pick so segments enqueued in a burst are seen together.
            if (config.queueSettleDelayMs > 0) {
                delay(config.queueSettleDelayMs)
            }

            // Clearing worker in the same lock as the empty pick lets a concurrent enqueue see no
            // worker and launch a new one instead of relying on a loop that is about to exit.
            val segment =
                synchronized(stateLock) {
                    nextUploadableSegment() ?: run {
                        worker = null
                        null
                    }
                } ?: break

            // A segment can be pending and already complete, for example when both were loaded
            // from the checkpoint. It leaves the queue here, or it would be picked again.
            if (isCompleted(segment.id)) {
                synchronized(stateLock) {
                    pending.remove(segment.id)
                    failed.remove(segment.id)
                    writeCheckpointLocked()
                }
                emitState(segment.id, UploadState.Done)
                continue
            }

            // The worker handles one segment at a time, so later segments wait for this one's
            // retries.
            uploadWithRetry(segment)
        }
    }

    /**
     * Retries while shouldRetry allows it; example with maxRetries 2: attempts one and two fail
     * and retry, the third failure stops, so at most three attempts.
     */
    private suspend fun uploadWithRetry(segment: Segment) {
        var failedAttempts = 0
        var retryDelayMs = config.initialRetryDelayMs.coerceAtLeast(0)

        while (true) {
            emitState(segment.id, UploadState.Uploading)
            val result = runCatching { uploadOnce(segment) }
            result
                .onSuccess { objectKey ->
                    markCompleted(segment, objectKey)
                    emitState(segment.id, UploadState.Done)
                    return
                }.onFailure { error ->
                    failedAttempts += 1
                    if (!shouldRetry(error, failedAttempts)) {
                        // Only a retryable IO error with retries enabled is marked recoverable and
                        // requeued later; other errors are terminal.
                        markFailed(segment, recoverable = config.retryEnabled && isRecoverableFailure(error))
                        emitState(segment.id, UploadState.Failed)
                        return
                    }
                    if (retryDelayMs > 0) {
                        delay(retryDelayMs)
                    }
                    // Delay grows after each wait; with initial 500 and max 4000 the waits are
                    // 500, 1000, 2000, 4000, 4000.
                    retryDelayMs = nextRetryDelay(retryDelayMs)
                }
        }
    }

    /**
     * A blank base URL throws IllegalArgumentException, which is not an IOException and so fails
     * the segment at once.
     */
    private fun uploadOnce(segment: Segment): String {
        require(config.baseUrl.isNotBlank()) { "ASR HTTP base URL is required for segment upload." }
        val file = File(segment.path)
        if (!file.isFile || file.length() <= 0L) {
            throw NonRetryableUploadException("Segment file is missing or empty: ${segment.path}")
        }

        // A segment that already has an objectKey skips init and PUT and is only registered.
        val objectKey = segment.objectKey ?: initializeAndPutObject(file)

        registerSessionSegment(segment.recordingId, objectKey)
        return objectKey
    }

    /**
     * Asks the server for an upload URL and key, then PUTs the file there and returns the key.
     */
    private fun initializeAndPutObject(file: File): String {
        val contentType = file.contentType()
        val initBody =
            mapAdapter.toJson(
                linkedMapOf(
                    "filename" to file.name,
                    "contentType" to contentType,
                    "sizeBytes" to file.length(),
                ),
            )

        val initRequest =
            Request
                .Builder()
                .url(endpoint("/v1/upload/init"))
                .post(initBody.toRequestBody(JSON_MEDIA_TYPE))
                .asrTokenHeader()
                .build()

        val initResponse = executeJson(initRequest, "Upload init")
        // The URL and key may sit at the top level or under data or result; a missing one is not
        // retried.
        val uploadUrl = initResponse.deepString("uploadUrl") ?: throw NonRetryableUploadException("Upload init response is missing uploadUrl")
        val objectKey = initResponse.deepString("objectKey") ?: throw NonRetryableUploadException("Upload init response is missing objectKey")

        // Uses the Content-Type from the init response's headers object when it is a string,
        // otherwise the file's own type.
        val signedContentType =
            initResponse
                .mapOrNull("headers")
                ?.valueIgnoreCase("Content-Type") as? String
                ?: contentType

        // No token header is added here; the request goes to the returned URL as it is.
        val uploadRequest =
            Request
                .Builder()
                .url(uploadUrl)
                .put(file.asRequestBody(signedContentType.toMediaType()))
                .build()
        executeEmpty(uploadRequest, "Signed upload")
        return objectKey
    }

    private fun registerSessionSegment(recordingId: String, objectKey: String) {
        val body =
            mapAdapter.toJson(
                linkedMapOf(
                    "objectKey" to objectKey,
                ),
            )

        val request =
            Request
                .Builder()
                .url(endpoint("/v1/asr/session/$recordingId/segment"))
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .asrTokenHeader()
                .build()

        executeJson(request, "Session segment registration")
    }

    /**
     * Example: maxRetries 3 allows retries after failures 1 to 3 and stops at the fourth.
     */
    private fun shouldRetry(error: Throwable?, failedAttempts: Int): Boolean {
        if (!config.retryEnabled || failedAttempts > config.maxRetries) {
            return false
        }
        return isRecoverableFailure(error)
    }

    /**
     * NonRetryableUploadException is itself an IOException, so it must be excluded here
     * explicitly.
     */
    private fun isRecoverableFailure(error: Throwable?): Boolean =
        error == null || (error is IOException && error !is NonRetryableUploadException)

    private fun nextRetryDelay(currentDelayMs: Long): Long {
        val expanded = when {
            currentDelayMs <= 0L -> config.initialRetryDelayMs.coerceAtLeast(0L)
            // Doubling past half of Long.MAX_VALUE would overflow, so it saturates and is then
            // capped.
            currentDelayMs > Long.MAX_VALUE / 2L -> Long.MAX_VALUE
            else -> currentDelayMs * 2L
        }
        // A negative maxRetryDelayMs is read as 0, which turns every later wait off.
        return expanded.coerceAtMost(config.maxRetryDelayMs.coerceAtLeast(0L))
    }

    /**
     * An entry with a blank objectKey, as from a single-field line, does not count as done.
     */
    private fun isCompleted(segmentId: String): Boolean = synchronized(stateLock) {
        completedSegmentsById[segmentId]?.objectKey?.isNotBlank() == true
    }

    private fun completedSegment(segmentId: String): CompletedSegment? = synchronized(stateLock) {
        completedSegmentsById[segmentId]?.takeIf { it.objectKey.isNotBlank() }
    }

    private fun markCompleted(segment: Segment, objectKey: String) {
        synchronized(stateLock) {
            pending.remove(segment.id)
            failed.remove(segment.id)
            recoverableFailedSegments.remove(segment.id)
            val previous =
                completedSegmentsById.put(
                    segment.id,
                    CompletedSegment(segment.id, segment.recordingId, segment.index, objectKey),
                )
            // Adds the index only the first time a real key is stored, so repeated completions
            // leave the index set unchanged.
            if (previous?.objectKey.isNullOrBlank()) {
                completedIndexesByRecording.getOrPut(segment.recordingId) { mutableSetOf() }.add(segment.index)
            }
            writeCheckpointLocked()
        }
    }

    /**
     * Moves the segment from pending to failed; a recoverable one gets a delayed requeue launched
     * outside the lock.
     */
    private fun markFailed(segment: Segment, recoverable: Boolean) {
        synchronized(stateLock) {
            pending.remove(segment.id)
            failed[segment.id] = segment
            if (recoverable) {
                recoverableFailedSegments.add(segment.id)
            } else {
                recoverableFailedSegments.remove(segment.id)
            }
            writeCheckpointLocked()
        }
        if (recoverable) {
            scope.launch {
                val delayMs = config.recoveryRetryDelayMs.coerceAtLeast(0L)
                if (delayMs > 0) {
                    delay(delayMs)
                }
                requeueFailed(segment.id)
            }
        }
    }

    private fun requeueFailed(segmentId: String) {
        synchronized(stateLock) {
            // Does nothing when the id left failed in the meantime, for example after enqueue
            // moved it back to pending.
            val segment = failed.remove(segmentId) ?: return
            recoverableFailedSegments.remove(segmentId)
            pending[segment.id] = segment
            writeCheckpointLocked()
            val currentWorker = worker
            if (currentWorker?.isActive != true) {
                worker = scope.launch { processPendingQueue() }
            }
        }
    }

    /**
     * Sorts by recording, index and id, then takes the first segment whose earlier indexes are all
     * done.
     */
    private fun nextUploadableSegment(): Segment? {
        return pending.values
            .sortedWith(SEGMENT_ORDER)
            .firstOrNull { segment -> hasCompletedPriorSegments(segment) }
    }

    private fun hasCompletedPriorSegments(segment: Segment): Boolean {
        if (segment.index <= 0) return true
        val complete = completedIndexesByRecording[segment.recordingId].orEmpty()
        // Example: index 3 needs 0, 1 and 2 done in the same recording; if 1 is missing the
        // segment waits.
        return (0 until segment.index).all { it in complete }
    }

    private fun loadCheckpoint(): Checkpoint {
        if (!config.checkpointFile.isFile) return Checkpoint()
        val checkpoint = Checkpoint()
        // A later line for the same id replaces the earlier one in the same map; unreadable lines
        // are skipped.
        config.checkpointFile.readLines().forEach { line ->
            when (val record = parseCheckpointLine(line)) {
                is CheckpointRecord.Done -> checkpoint.completed[record.segment.id] = record.segment
                is CheckpointRecord.Pending -> checkpoint.pending[record.segment.id] = record.segment
                is CheckpointRecord.Failed -> checkpoint.failed[record.segment.id] = record.segment
                null -> Unit
            }
        }
        return checkpoint
    }

    private fun buildCompletedIndex(): MutableMap<String, MutableSet<Int>> {
        // Leaves out entries with no recording, a negative index or a blank key, such as
        // single-field lines.
        return completedSegmentsById.values
            .filter { it.recordingId.isNotEmpty() && it.index >= 0 && it.objectKey.isNotBlank() }
            .groupBy { it.recordingId }
            .mapValues { (_, segments) -> segments.mapTo(mutableSetOf()) { it.index } }
            .toMutableMap()
    }

    /**
     * Fields are tab separated, the first is D, P or F, and strings are decoded from Base64; short
     * or malformed lines give null.
     */
    private fun parseCheckpointLine(line: String): CheckpointRecord? {
        if (line.isEmpty()) return null
        val parts = line.split(CHECKPOINT_SEPARATOR)
        // A single-field line holds only the raw id of a completed segment.
        if (parts.size == 1) {
            return CheckpointRecord.Done(CompletedSegment(parts[0], "", -1, ""))
        }
        return when (parts.firstOrNull()) {
            CHECKPOINT_DONE ->
                CheckpointRecord.Done(
                    CompletedSegment(
                        id = decode(parts.getOrNull(1)),
                        recordingId = decode(parts.getOrNull(2)),
                        index = parts.getOrNull(3)?.toIntOrNull() ?: -1,
                        objectKey = decode(parts.getOrNull(4)),
                    ),
                )
            CHECKPOINT_PENDING -> parseSegment(parts)?.let { CheckpointRecord.Pending(it) }
            CHECKPOINT_FAILED -> parseSegment(parts)?.let { CheckpointRecord.Failed(it) }
            else -> null
        }
    }

    private fun parseSegment(parts: List<String>): Segment? {
        // A pending or failed line needs tag, id, recording, index, path, start, end and key;
        // numbers that fail to parse drop the line.
        if (parts.size < 8) return null
        return Segment(
            id = decode(parts[1]),
            recordingId = decode(parts[2]),
            index = parts[3].toIntOrNull() ?: return null,
            path = decode(parts[4]),
            startMs = parts[5].toLongOrNull() ?: return null,
            endMs = parts[6].toLongOrNull() ?: return null,
            upload = UploadState.Pending,
            objectKey = decode(parts[7]).ifEmpty { null },
        )
    }

    /**
     * Rewrites the whole checkpoint from the current maps; the caller must hold stateLock.
     */
    private fun writeCheckpointLocked() {
        config.checkpointFile.parentFile?.mkdirs()
        // Writing to a side file and renaming keeps a half-written file from replacing the
        // checkpoint.
        val temp = File(config.checkpointFile.parentFile, "${config.checkpointFile.name}.tmp")
        val lines = mutableListOf<String>()

        completedSegmentsById.values.sortedWith(compareBy<CompletedSegment>({ it.recordingId }, { it.index }, { it.id })).forEach {
            lines += listOf(
                CHECKPOINT_DONE,
                encode(it.id),
                encode(it.recordingId),
                it.index.toString(),
                encode(it.objectKey),
            ).joinToString(CHECKPOINT_SEPARATOR)
        }
        pending.values.sortedWith(SEGMENT_ORDER).forEach {
            lines += listOf(
                CHECKPOINT_PENDING,
                encode(it.id),
                encode(it.recordingId),
                it.index.toString(),
                encode(it.path),
                it.startMs.toString(),
                it.endMs.toString(),
                encode(it.objectKey ?: ""),
            ).joinToString(CHECKPOINT_SEPARATOR)
        }
        failed.values.sortedWith(SEGMENT_ORDER).forEach {
            lines += listOf(
                CHECKPOINT_FAILED,
                encode(it.id),
                encode(it.recordingId),
                it.index.toString(),
                encode(it.path),
                it.startMs.toString(),
                it.endMs.toString(),
                encode(it.objectKey ?: ""),
            ).joinToString(CHECKPOINT_SEPARATOR)
        }

        temp.writeText(lines.joinToString(separator = "\n", postfix = "\n"))
        // If rename fails, for example because the target exists on some platforms, the file is
        // copied over it and the temp file is removed.
        if (!temp.renameTo(config.checkpointFile)) {
            temp.copyTo(config.checkpointFile, overwrite = true)
            temp.delete()
        }
    }

    /**
     * URL-safe Base64 never holds a tab or a dot, so neither the separator nor the empty marker
     * can show up inside a field.
     */
    private fun encode(value: String): String {
        if (value.isEmpty()) return EMPTY_FIELD
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))
    }

    private fun decode(value: String?): String {
        if (value.isNullOrEmpty() || value == EMPTY_FIELD) return ""
        return String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
    }

    /**
     * With the default suspend overflow, tryEmit fails only when collectors lag past the buffer.
     */
    private fun emitState(segmentId: String, state: UploadState) {
        // When the buffer is full, emit from a coroutine so the caller never suspends.
        if (!mutableStates.tryEmit(segmentId to state)) {
            scope.launch { mutableStates.emit(segmentId to state) }
        }
    }

    private fun Segment.asCompleted(completed: CompletedSegment): Segment {
        return copy(
            upload = UploadState.Done,
            objectKey = completed.objectKey,
        )
    }

    /**
     * Reads the body before the status check so the response is fully consumed; a non-object body
     * throws IllegalArgumentException, which is not retried.
     */
    private fun executeJson(request: Request, operation: String): Map<String, Any?> {
        config.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw response.toUploadException(operation)
            }
            return mapAdapter.fromJson(body)
                ?: throw IllegalArgumentException("$operation response is not a JSON object")
        }
    }

    private fun executeEmpty(request: Request, operation: String) {
        config.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw response.toUploadException(operation)
            }
        }
    }

    private fun okhttp3.Response.toUploadException(operation: String): IOException {
        val message = "$operation failed with HTTP $code"
        // Timeouts, rate limits and server errors are retried; other statuses, such as 404, fail
        // at once.
        return if (code in RETRYABLE_STATUS_CODES || code >= 500) {
            IOException(message)
        } else {
            NonRetryableUploadException(message)
        }
    }

    private class NonRetryableUploadException(message: String) : IOException(message)

    private fun Request.Builder.asrTokenHeader(): Request.Builder {
        config.serverToken?.takeIf(String::isNotBlank)?.let { header(SERVER_TOKEN_HEADER, it) }
        return this
    }

    /**
     * Trailing slashes on the base are dropped so joining with a path that starts with a slash
     * leaves a single slash.
     */
    private fun endpoint(path: String): String {
        return config.baseUrl.trimEnd('/') + path
    }

    /**
     * Picks the type from the extension case-insensitively; anything other than wav, m4a or mp4 is
     * sent as binary.
     */
    private fun File.contentType(): String {
        return when (extension.lowercase()) {
            "wav" -> "audio/wav"
            "m4a", "mp4" -> "audio/mp4"
            else -> "application/octet-stream"
        }
    }

    // Exact key lookup first, then a case-insensitive match on string keys.
    private fun Map<*, *>.valueIgnoreCase(name: String): Any? {
        this[name]?.let { return it }
        return entries.firstOrNull { (key, _) ->
            (key as? String)?.equals(name, ignoreCase = true) == true
        }?.value
    }

    /**
     * Returns null when the value is missing or is not a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.mapOrNull(name: String): Map<String, Any?>? = valueIgnoreCase(name) as? Map<String, Any?>

    /**
     * Looks at the top level first, then inside data, then inside result.
     */
    private fun Map<String, Any?>.deepString(name: String): String? {
        return stringOrNull(name)
            ?: mapOrNull("data")?.stringOrNull(name)
            ?: mapOrNull("result")?.stringOrNull(name)
    }

    private fun Map<String, Any?>.stringOrNull(name: String): String? = valueIgnoreCase(name) as? String

    private companion object {
        const val SERVER_TOKEN_HEADER = "X-ASR-Server-Token"
        const val STATE_REPLAY = 64
        const val STATE_BUFFER_CAPACITY = 64
        const val AWAIT_UPLOAD_POLL_MS = 50L
        /**
         * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
         */
        const val AWAIT_UPLOAD_TIMEOUT_MS = 10 * 60 * 1000L
        const val CHECKPOINT_SEPARATOR = "\t"
        const val EMPTY_FIELD = "."
        const val CHECKPOINT_PENDING = "P"
        const val CHECKPOINT_FAILED = "F"
        const val CHECKPOINT_DONE = "D"
        val SEGMENT_ORDER = compareBy<Segment>({ it.recordingId }, { it.index }, { it.id })
        /**
         * Together with any status of 500 or above these are the retryable HTTP failures.
         */
        val RETRYABLE_STATUS_CODES = setOf(408, 429)
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private enum class FailureState {
        Recovering,
        Terminal,
    }

    /**
     * Null means not failed; a failed id is Recovering while a requeue is scheduled, otherwise
     * Terminal.
     */
    private fun failureState(segmentId: String): FailureState? = synchronized(stateLock) {
        when {
            !failed.containsKey(segmentId) -> null
            segmentId in recoverableFailedSegments -> FailureState.Recovering
            else -> FailureState.Terminal
        }
    }
}
