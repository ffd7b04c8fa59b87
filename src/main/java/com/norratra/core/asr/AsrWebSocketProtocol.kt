/*
 * Builds JSON text frames that start and finish a duplex ASR task and turns incoming frames into
 * AsrServerEvent values. All JSON goes through one Moshi adapter for Map<String, Any>, so frames
 * are built as nested linked maps, which keep their key order in the output. Each call is
 * independent: no task state is kept between encodeRunTask, encodeFinishTask and
 * decodeServerEvent. Decoding is lenient on which key names it accepts but throws when required
 * result fields are missing.
 */
package com.norratra.core.asr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class AsrWebSocketProtocol {
    private val moshi = Moshi.Builder().build()
    /**
     * Moshi's built-in adapter for untyped values reads JSON numbers back as Double, so longOrNull
     * accepts any Number instead of only Long.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    fun encodeRunTask(
        taskId: String,
        model: String,
        format: String,
        sampleRate: Int,
        languageHints: List<String>
    ): String {
        // The "input" entry is an empty JSON object, and sampleRate is written as a JSON number.
        return mapAdapter.toJson(
            linkedMapOf<String, Any>(
                "header" to linkedMapOf<String, Any>(
                    "action" to "run-task",
                    "task_id" to taskId,
                    "streaming" to "duplex"
                ),
                "payload" to linkedMapOf<String, Any>(
                    "task_group" to "audio",
                    "task" to "asr",
                    "function" to "recognition",
                    "model" to model,
                    "parameters" to linkedMapOf<String, Any>(
                        "format" to format,
                        "sample_rate" to sampleRate,
                        "language_hints" to languageHints
                    ),
                    "input" to linkedMapOf<String, Any>()
                )
            )
        )
    }

    /**
     * filterValues drops a null task_id. For example, encodeFinishTask(null) yields a header with
     * only action and streaming.
     */
    fun encodeFinishTask(taskId: String?): String {
        return mapAdapter.toJson(
            linkedMapOf<String, Any>(
                "header" to linkedMapOf<String, String?>(
                    "action" to "finish-task",
                    "task_id" to taskId,
                    "streaming" to "duplex"
                ).filterValues { it != null },
                "payload" to linkedMapOf<String, Any>(
                    "input" to linkedMapOf<String, Any>()
                )
            )
        )
    }

    /**
     * A frame with no header object, or with neither an "event" nor an "action" string in it,
     * decodes to Unknown. Parse errors from Moshi and the exceptions thrown by the helpers below
     * propagate to the caller.
     */
    fun decodeServerEvent(text: String): AsrServerEvent {
        val root = parseMap(text)
        val header = root.mapOrNull("header") ?: return AsrServerEvent.Unknown
        val event = header.stringOrNull("event") ?: header.stringOrNull("action")
            ?: return AsrServerEvent.Unknown
        return when (event) {
            "task-started" -> AsrServerEvent.TaskStarted
            "result-generated" -> decodeResultGenerated(root)
            "task-finished" -> AsrServerEvent.TaskFinished
            "task-failed" -> decodeTaskFailed(root)
            else -> AsrServerEvent.Unknown
        }
    }

    /**
     * Requires payload.output.sentence and its text. For each field the first key is tried and the
     * second is used only when the first is absent; if both are missing, the call throws.
     */
    private fun decodeResultGenerated(root: Map<String, Any>): AsrServerEvent.ResultGenerated {
        val sentence = root.map("payload").map("output").map("sentence")
        return AsrServerEvent.ResultGenerated(
            text = sentence.string("text"),
            isFinal = sentence.booleanOrNull("sentence_end") ?: sentence.boolean("is_final"),
            beginMs = sentence.longOrNull("begin_time") ?: sentence.long("begin_ms"),
            endMs = sentence.longOrNull("end_time") ?: sentence.long("end_ms")
        )
    }

    /**
     * Every lookup here is optional, so a bare failure frame still yields the message "ASR task
     * failed" with a null code.
     */
    private fun decodeTaskFailed(root: Map<String, Any>): AsrServerEvent.TaskFailed {
        val header = root.mapOrNull("header").orEmpty()
        val payload = root.mapOrNull("payload").orEmpty()
        val output = payload.mapOrNull("output").orEmpty()
        val message = header.stringOrNull("error_message") ?: output.stringOrNull("message") ?: payload.stringOrNull("message")
            ?: payload.stringOrNull("error") ?: payload.stringOrNull("reason")
            ?: "ASR task failed"
        val code = header.stringOrNull("error_code") ?: output.stringOrNull("code") ?: payload.stringOrNull("code")
        return AsrServerEvent.TaskFailed(message, code)
    }

    /**
     * The exception is thrown only when fromJson returns null, as it does for the literal text
     * null; malformed JSON fails inside Moshi instead.
     */
    private fun parseMap(text: String): Map<String, Any> = mapAdapter.fromJson(text)
        ?: throw IllegalArgumentException("ASR frame is not a JSON object")

    /**
     * The as? cast only checks that the value is a Map. Its key and value types are not checked.
     */
    private fun Map<String, Any>.map(name: String): Map<String, Any> =
        this[name] as? Map<String, Any> ?: throw IllegalArgumentException("Missing object: $name")

    private fun Map<String, Any>.mapOrNull(name: String): Map<String, Any>? = this[name] as? Map<String, Any>

    private fun Map<String, Any>.string(name: String): String = stringOrNull(name)
        ?: throw IllegalArgumentException("Missing string: $name")

    private fun Map<String, Any>.stringOrNull(name: String): String? = this[name] as? String

    private fun Map<String, Any>.boolean(name: String): Boolean = booleanOrNull(name)
        ?: throw IllegalArgumentException("Missing boolean: $name")

    /**
     * Only JSON booleans match here; a string such as "true" gives null.
     */
    private fun Map<String, Any>.booleanOrNull(name: String): Boolean? = this[name] as? Boolean

    private fun Map<String, Any>.long(name: String): Long = longOrNull(name)
        ?: throw IllegalArgumentException("Missing long: $name")

    /**
     * Numbers are truncated, so 1200.7 becomes 1200. A numeric string such as "1500" is parsed,
     * but a string like "abc" throws instead of returning null, so a fallback key such as begin_ms
     * is never tried.
     */
    private fun Map<String, Any>.longOrNull(name: String): Long? = when (val value = this[name]) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: throw IllegalArgumentException("Invalid long: $name")
        else -> null
    }
}
