/*
 * Turns a recording's audio segments into final transcript lines through an HTTP
 * speech-recognition service. recognize uploads each segment that has no object key, using an init
 * request that returns a signed URL followed by a PUT of the file, and registers that key with the
 * recording's server session. It then finalizes the session, or starts a task from the collected
 * keys when finalize answers 404. It polls that task until a terminal status and converts the
 * result into lines shifted by the earliest segment start. Every JSON body is handled as an
 * untyped map read through case-insensitive helpers that also look one level into data, result and
 * task wrappers.
 */
package com.norratra.core.asr

import com.norratra.core.model.RecordedRecognizer
import com.norratra.core.model.Segment
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion
import com.norratra.core.model.UploadState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Defaults come from environment variables: a blank URL falls back to the built-in default, and a
 * blank token means no token header is sent. pollIntervalMs times maxPolls bounds the wait; the
 * defaults of 1000 ms and 600 polls give about ten minutes plus request time.
 */
class OkHttpRecordedRecognizer(
    private val baseUrl: String = System.getenv("MS_ASR_HTTP_URL").orEmpty().ifBlank { DEFAULT_BASE_URL },
    private val serverToken: String? = System.getenv("MS_ASR_TOKEN")?.takeIf { it.isNotBlank() },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(30))
        .readTimeout(Duration.ofSeconds(120))
        .writeTimeout(Duration.ofSeconds(120))
        .build(),
    private val pollIntervalMs: Long = 1_000L,
    private val maxPolls: Int = 600,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RecordedRecognizer {
    private val moshi = Moshi.Builder().build()
    // Moshi's built-in object adapter reads JSON numbers as Double, so the numeric helpers below
    // convert through Number instead of casting to Long or Int.
    private val mapAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java,
        ),
    )

    override suspend fun recognize(
        recordingId: String,
        segments: List<Segment>,
        speakerCount: Int?,
    ): List<TranscriptLine> = withContext(dispatcher) {
        // Only an explicitly passed blank baseUrl can fail here, because the constructor default
        // replaces a blank value.
        require(baseUrl.isNotBlank()) { "ASR HTTP base URL is required. Pass baseUrl or set MS_ASR_HTTP_URL." }
        require(segments.isNotEmpty()) { "At least one recorded segment is required." }
        // Sorting by index fixes the order in which segments are uploaded and registered and the
        // order of the objectKeys list sent on the fallback path.
        val uploadedSegments = segments
            .sortedBy { it.index }
            .map { segment ->
                if (segment.objectKey.isNullOrBlank()) {
                    // Upload and registration happen back to back for each segment, so a failure
                    // partway leaves earlier segments registered and stops the rest.
                    val objectKey = uploadSegment(recordingId, segment)
                    registerSessionSegment(recordingId, objectKey)
                    segment.copy(upload = UploadState.Done, objectKey = objectKey)
                } else {
                    // A segment that already has a key is neither uploaded nor registered again.
                    segment
                }
            }
        val objectKeys = uploadedSegments.mapNotNull { it.objectKey?.takeIf(String::isNotBlank) }
        if (objectKeys.isEmpty()) throw IOException("Recorded ASR has no uploaded object keys.")
        // SessionNotFoundException comes only from finalize's 404, so any other failure there
        // propagates instead of triggering the fallback.
        val taskId = try {
            finalizeSession(recordingId, speakerCount)
        } catch (_: SessionNotFoundException) {
            startRecordedTaskWithObjectKeys(objectKeys, speakerCount)
        }
        val task = pollUntilSucceeded(taskId)
        // Server times are shifted by the earliest segment start. For example, segments starting
        // at 5000 and 65000 give a base of 5000, so a result segment with beginMs 1200 becomes
        // startMs 6200. An empty list would give 0, but the require above rules that out.
        val baseStartMs = uploadedSegments.minOfOrNull { it.startMs } ?: 0L
        // firstIndex 0 makes line ids run from "<recordingId>-final-0" upward.
        parseFinalLines(
            recordingId = recordingId,
            baseStartMs = baseStartMs,
            task = task,
            firstIndex = 0,
        ).also { lines ->
            if (lines.isEmpty()) throw IOException("Recorded ASR returned no final transcript segments.")
        }
    }

    private fun uploadSegment(recordingId: String, segment: Segment): String {
        val file = File(segment.path)
        // A missing or zero-length file fails before any network call is made.
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Recorded audio file is missing or empty: ${segment.path}")
        }
        val contentType = contentType(file)
        val initRequest = asrTokenHeader(
            Request.Builder()
                .url(endpoint("/v1/upload/init"))
                .post(
                    mapAdapter.toJson(
                        linkedMapOf<String, Any?>(
                            "filename" to file.name,
                            "contentType" to contentType,
                            "sizeBytes" to file.length(),
                        ),
                    ).toRequestBody(JSON_MEDIA_TYPE),
                ),
        ).build()
        val initResponse = executeJson(initRequest)
        val uploadUrl = initResponse.deepString("uploadUrl")
            ?: throw IOException("Upload init response is missing uploadUrl")
        val objectKey = initResponse.deepString("objectKey")
            ?: throw IOException("Upload init response is missing objectKey")
        // The signed URL may require the Content-Type returned by init. This lookup uses the plain
        // map get, so only the exact key "Content-Type" matches; otherwise the type derived from
        // the file extension is sent.
        val signedContentType = initResponse.mapOrNull("headers")
            ?.get("Content-Type") as? String
            ?: contentType
        // The PUT goes straight to the returned URL and carries no token header.
        val uploadRequest = Request.Builder()
            .url(uploadUrl)
            .put(file.asRequestBody(signedContentType.toMediaType()))
            .build()
        client.newCall(uploadRequest).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Recorded audio upload failed with HTTP ${response.code}")
            }
        }
        return objectKey
    }

    private fun registerSessionSegment(recordingId: String, objectKey: String) {
        val request = asrTokenHeader(
            Request.Builder()
                .url(endpoint("/v1/asr/session/$recordingId/segment"))
                .post(
                    mapAdapter.toJson(
                        linkedMapOf<String, Any?>(
                            "objectKey" to objectKey,
                        ),
                    ).toRequestBody(JSON_MEDIA_TYPE),
                ),
        ).build()
        // The reply is discarded, but it must still be a JSON object, or executeJson throws.
        executeJson(request)
    }

    private fun finalizeSession(recordingId: String, speakerCount: Int?): String {
        val request = asrTokenHeader(
            Request.Builder()
                .url(endpoint("/v1/asr/session/$recordingId/finalize"))
                .post(
                    mapAdapter.toJson(
                        linkedMapOf<String, Any?>(
                            "diarizationEnabled" to true,
                            "async" to true,
                        ).apply {
                            // speakerCount is omitted entirely when null rather than sent as JSON
                            // null.
                            if (speakerCount != null) put("speakerCount", speakerCount)
                        },
                    ).toRequestBody(JSON_MEDIA_TYPE),
                ),
        ).build()
        // Only this call maps a 404 to SessionNotFoundException, which recognize uses to switch to
        // the object-key task.
        val response = executeJson(request, notFoundIsSessionLoss = true)
        // The id is tried as taskId, then id, then task_id. Each lookup also searches the data,
        // result and task wrappers.
        return response.deepString("taskId")
            ?: response.deepString("id")
            ?: response.deepString("task_id")
            ?: throw IOException("Session finalize response is missing task id")
    }

    private fun startRecordedTaskWithObjectKeys(objectKeys: List<String>, speakerCount: Int?): String {
        val request = asrTokenHeader(
            Request.Builder()
                .url(endpoint("/v1/asr/recorded"))
                .post(
                    mapAdapter.toJson(
                        linkedMapOf<String, Any?>(
                            "objectKeys" to objectKeys,
                            "diarizationEnabled" to true,
                            "async" to true,
                        ).apply {
                            if (speakerCount != null) put("speakerCount", speakerCount)
                        },
                    ).toRequestBody(JSON_MEDIA_TYPE),
                ),
        ).build()
        val response = executeJson(request)
        return response.deepString("taskId")
            ?: response.deepString("id")
            ?: response.deepString("task_id")
            ?: throw IOException("Recorded ASR response is missing task id")
    }

    private suspend fun pollUntilSucceeded(taskId: String): Map<String, Any?> {
        // coerceAtLeast(1) guarantees at least one status request even when maxPolls is zero or
        // negative.
        repeat(maxPolls.coerceAtLeast(1)) {
            val request = asrTokenHeader(
                Request.Builder()
                    .url(endpoint("/v1/asr/tasks/$taskId"))
                    .get(),
            ).build()
            val response = executeJson(request)
            // The status is compared upper-cased. A missing or unrecognised status counts as still
            // running and leads to another poll.
            when (response.deepString("status")?.uppercase()) {
                "SUCCESS", "SUCCEEDED", "DONE" -> return response
                "FAILURE", "ERROR", "FAILED" -> {
                    // The message is taken from message, error or reason, in that order, with a
                    // generic text when none is a string.
                    throw IOException(
                        response.deepString("message")
                            ?: response.deepString("error")
                            ?: response.deepString("reason")
                            ?: "Recorded ASR task failed",
                    )
                }
            }
            // delay suspends without blocking a thread and ends early if the coroutine is
            // cancelled. It also runs after the last unsuccessful poll, just before the timeout is
            // thrown.
            if (pollIntervalMs > 0) delay(pollIntervalMs)
        }
        throw IOException("Recorded ASR task timed out: $taskId")
    }

    private fun parseFinalLines(
        recordingId: String,
        baseStartMs: Long,
        task: Map<String, Any?>,
        firstIndex: Int,
    ): List<TranscriptLine> {
        // Results are looked for at result, then data.result, and finally the task map itself.
        val result = task.mapOrNull("result")
            ?: task.mapOrNull("data")?.mapOrNull("result")
            ?: task
        // A missing transcripts list yields no lines, which recognize reports as an IOException.
        val transcripts = result.listOrNull("transcripts").orEmpty()
        val parsed = mutableListOf<TranscriptLine>()
        transcripts.forEach { transcriptValue ->
            val transcript = transcriptValue as? Map<*, *> ?: return@forEach
            val segments = transcript.anyListOrNull("segments").orEmpty()
            segments.forEach { segmentValue ->
                val source = segmentValue as? Map<*, *> ?: return@forEach
                val text = source.string("text")
                // A segment with neither isFinal nor is_final counts as final.
                val isFinal = source.booleanOrNull("isFinal") ?: source.booleanOrNull("is_final") ?: true
                if (isFinal) {
                    // The camelCase key is tried first. If it is absent, the snake_case key is
                    // required, and IllegalArgumentException is thrown when both are missing.
                    val beginMs = source.longOrNull("beginMs") ?: source.long("begin_ms")
                    val endMs = source.longOrNull("endMs") ?: source.long("end_ms")
                    val speakerId = source.intOrNull("speakerId") ?: source.int("speaker_id")
                    // The index counts only kept lines across all transcripts, so ids are
                    // contiguous. They are assigned before sorting, so after the sort they need
                    // not be in id order.
                    val index = firstIndex + parsed.size
                    parsed += TranscriptLine(
                        id = "$recordingId-final-$index",
                        recordingId = recordingId,
                        version = TranscriptVersion.Final,
                        speakerId = speakerId,
                        startMs = baseStartMs + beginMs,
                        endMs = baseStartMs + endMs,
                        text = text,
                    )
                }
            }
        }
        // sortedBy is stable, so lines with equal start times keep their parse order.
        return parsed.sortedBy { it.startMs }
    }

    private fun asrTokenHeader(builder: Request.Builder): Request.Builder = builder.apply {
        if (!serverToken.isNullOrBlank()) header(SERVER_TOKEN_HEADER, serverToken)
    }

    // The whole body is read before the status check. For a failed request, the thrown message
    // carries only the status code.
    private fun executeJson(
        request: Request,
        notFoundIsSessionLoss: Boolean = false,
    ): Map<String, Any?> {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (notFoundIsSessionLoss && response.code == 404) throw SessionNotFoundException()
                throw IOException("ASR HTTP request failed with HTTP ${response.code}")
            }
            // A body that parses to JSON null becomes IllegalArgumentException rather than
            // IOException.
            return mapAdapter.fromJson(body) ?: throw IllegalArgumentException("ASR HTTP response is not a JSON object")
        }
    }

    // Trailing slashes are trimmed so that a base ending in "/api/" yields "/api/v1/upload/init"
    // with no double slash.
    private fun endpoint(path: String): String = baseUrl.trimEnd('/') + path

    // The extension is lowercased, so "WAV" and "wav" map to the same type.
    private fun contentType(file: File): String = when (file.extension.lowercase()) {
        "m4a", "mp4" -> "audio/mp4"
        "wav" -> "audio/wav"
        else -> "application/octet-stream"
    }

    // Exact key first, then the first String key that matches ignoring case.
    private fun Map<*, *>.valueIgnoreCase(name: String): Any? =
        this[name] ?: entries.firstOrNull { (it.key as? String)?.equals(name, ignoreCase = true) == true }?.value

    // The cast checks only that the value is a Map; its key and value types are not verified.
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.mapOrNull(name: String): Map<String, Any?>? =
        valueIgnoreCase(name) as? Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.listOrNull(name: String): List<Any?>? =
        valueIgnoreCase(name) as? List<Any?>

    @Suppress("UNCHECKED_CAST")
    private fun Map<*, *>.anyListOrNull(name: String): List<Any?>? =
        valueIgnoreCase(name) as? List<Any?>

    // Only one level of wrapping is searched, in the order top level, data, result, task.
    private fun Map<String, Any?>.deepString(name: String): String? =
        stringOrNull(name)
            ?: mapOrNull("data")?.stringOrNull(name)
            ?: mapOrNull("result")?.stringOrNull(name)
            ?: mapOrNull("task")?.stringOrNull(name)

    private fun Map<*, *>.stringOrNull(name: String): String? = valueIgnoreCase(name) as? String

    private fun Map<*, *>.string(name: String): String =
        stringOrNull(name) ?: throw IllegalArgumentException("Missing string: $name")

    private fun Map<*, *>.booleanOrNull(name: String): Boolean? = valueIgnoreCase(name) as? Boolean

    private fun Map<*, *>.long(name: String): Long =
        longOrNull(name) ?: throw IllegalArgumentException("Missing long: $name")

    // Doubles are truncated, so 1234.9 becomes 1234. A non-numeric string throws instead of
    // returning null, so the snake_case fallback is never tried for it.
    private fun Map<*, *>.longOrNull(name: String): Long? = when (val value = valueIgnoreCase(name)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: throw IllegalArgumentException("Invalid long: $name")
        else -> null
    }

    // A bad string fails inside intOrNull through error, which throws IllegalStateException,
    // unlike the IllegalArgumentException of the other helpers.
    private fun Map<*, *>.int(name: String): Int =
        intOrNull(name) ?: throw IllegalArgumentException("Missing int: $name")

    // Strings such as "speaker_2" fall back to the first run of digits.
    private fun Map<*, *>.intOrNull(name: String): Int? = when (val value = valueIgnoreCase(name)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: SpeakerNumberRegex.find(value)?.value?.toIntOrNull() ?: error("Invalid int: $name")
        else -> null
    }

    // It extends IOException, so callers that do not catch it specifically still see an ordinary
    // I/O failure.
    private class SessionNotFoundException : IOException("ASR session was not found")

    private companion object {
        const val DEFAULT_BASE_URL = "https://asr.example"
        /**
         * The token is sent under this header on every JSON call to baseUrl, but not on the signed
         * upload PUT.
         */
        const val SERVER_TOKEN_HEADER = "X-ASR-Server-Token"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * The pattern matches the first run of digits, so "speaker_2" yields 2.
         */
        val SpeakerNumberRegex = Regex("\\d+")
    }
}
