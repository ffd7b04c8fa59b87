// Stand-in for the outside ASR/LLM server the app talks to: realtime ASR over a WebSocket, segment
// upload, batch ASR with speaker labels and title text. It recognises no speech: every answer is
// made from what it receives (audio span and level, uploaded byte sizes, text sent). State is kept
// in memory only. Start: mvn -q -f stubs/pom.xml compile exec:java
// Settings: ASR_STUB_PORT (default 8765), MS_ASR_TOKEN (optional; when set, requests must carry it).
// Point the app at MS_ASR_WSS_URL=ws://127.0.0.1:PORT/v1/asr/realtime, MS_ASR_HTTP_URL=http://127.0.0.1:PORT
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.log10
import kotlin.math.sqrt

private val json = Moshi.Builder().build()
    .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
private val token = System.getenv("MS_ASR_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
private const val SAMPLES_PER_MS = 16 // realtime audio: 16 kHz, 16-bit mono PCM
private const val SENTENCE_MS = 3_000 // audio per final realtime result
private const val INTERIM_MS = 600 // audio between interim realtime results
private const val PIECE_MS = 8_000 // longest batch segment
private const val BYTES_PER_MS = 16 // span of a non-WAV object: 128 kbit/s compressed audio

private class Obj(val sig: String, var bytes: ByteString? = null)
private class Task(val keys: List<String>, val speakers: Int, var polls: Int = 0)

private val objects = HashMap<String, Obj>()
private val sessions = HashMap<String, LinkedHashSet<String>>()
private val tasks = HashMap<String, Task>()
private val ids = AtomicInteger()
private var base = ""

fun main() {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit // keep no log of past requests
            return try {
                synchronized(objects) { handle(request) }
            } catch (e: Exception) {
                reply(400, mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            }
        }
    }
    server.start(InetAddress.getByName("127.0.0.1"), System.getenv("ASR_STUB_PORT")?.toIntOrNull() ?: 8765)
    base = "http://127.0.0.1:${server.port}"
    println("ASR stand-in: MS_ASR_WSS_URL=ws://127.0.0.1:${server.port}/v1/asr/realtime MS_ASR_HTTP_URL=$base token=${if (token == null) "off" else "required"}")
    Thread.currentThread().join()
}

private fun reply(code: Int, body: Map<String, Any?>) =
    MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(json.toJson(body)).build()

private fun err(code: Int, message: String) = reply(code, mapOf("error" to message, "message" to message))

private fun handle(r: RecordedRequest): MockResponse {
    val seg = r.url.pathSegments
    val route = r.method + " /" + seg.joinToString("/")
    if (seg.first() == "upload") return store(r, seg.drop(1).joinToString("/")) // signed URL: the clients send no token there
    val ws = r.headers["Upgrade"].equals("websocket", ignoreCase = true)
    val auth = if (ws) r.url.queryParameter("server_token") else r.headers["X-ASR-Server-Token"]
    if (token != null && auth != token) return err(401, "missing or wrong server token")
    val body = r.body?.utf8()?.takeIf { it.isNotBlank() }?.let { json.fromJson(it) }.orEmpty()
    val session = Regex("POST /v1/asr/session/([^/]+)/(segment|finalize)").matchEntire(route)?.groupValues
    val task = Regex("GET /v1/asr/tasks/([^/]+)").matchEntire(route)?.groupValues?.get(1)
    return when {
        ws && route == "GET /v1/asr/realtime" -> MockResponse.Builder().webSocketUpgrade(Realtime()).build()
        route == "POST /v1/upload/init" -> {
            val name = (body["filename"] as? String).orEmpty().replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "audio" }
            val key = "audio/${ids.incrementAndGet()}-$name"
            val sig = UUID.randomUUID().toString()
            objects[key] = Obj(sig)
            val type = body["contentType"] as? String ?: "application/octet-stream"
            reply(200, mapOf("uploadUrl" to "$base/upload/$key?sig=$sig", "objectKey" to key, "headers" to mapOf("Content-Type" to type)))
        }
        session?.get(2) == "segment" -> {
            val key = body["objectKey"] as? String
            if (key == null || key !in objects) return err(400, "unknown objectKey $key")
            val keys = sessions.getOrPut(session[1]) { LinkedHashSet() }.apply { add(key) }
            reply(200, mapOf("recordingId" to session[1], "objectKey" to key, "segmentCount" to keys.size))
        }
        session?.get(2) == "finalize" ->
            sessions[session[1]]?.toList()?.let { newTask(it, body) } ?: err(404, "session ${session[1]} has no segment")
        route == "POST /v1/asr/recorded" -> {
            val keys = (body["objectKeys"] as? List<*>).orEmpty().map { it as? String }
            if (keys.isEmpty() || keys.any { it == null || it !in objects }) return err(400, "objectKeys must name known objects")
            newTask(keys.filterNotNull(), body)
        }
        task != null -> tasks[task]?.let { poll(task, it) } ?: err(404, "no task $task")
        route == "POST /v1/text/title" -> title(body)
        else -> err(404, "no route $route")
    }
}

private fun store(r: RecordedRequest, key: String): MockResponse {
    val obj = objects[key] ?: return err(404, "no upload slot $key")
    if (r.method != "PUT") return err(405, "use PUT")
    if (r.url.queryParameter("sig") != obj.sig) return err(403, "bad signature")
    obj.bytes = r.body ?: ByteString.EMPTY
    return reply(200, mapOf("objectKey" to key, "sizeBytes" to obj.bytes!!.size))
}

private fun newTask(keys: List<String>, body: Map<String, Any?>): MockResponse {
    val speakers = ((body["speakerCount"] as? Number)?.toInt() ?: 2).coerceAtLeast(1)
    val id = "task-${ids.incrementAndGet()}"
    tasks[id] = Task(keys, speakers)
    return reply(200, mapOf("taskId" to id, "status" to "RUNNING"))
}

// First poll: RUNNING. Then the result, made from the stored objects in order.
private fun poll(id: String, task: Task): MockResponse {
    if (task.polls++ == 0) return reply(200, mapOf("taskId" to id, "status" to "RUNNING"))
    val empty = task.keys.firstOrNull { (objects[it]?.bytes?.size ?: 0) == 0 }
    if (empty != null) return reply(200, mapOf("taskId" to id, "status" to "FAILED", "message" to "object $empty is empty"))
    var at = 0L
    var turn = 0
    val transcripts = task.keys.map { key ->
        val bytes = objects.getValue(key).bytes!!
        val span = spanMs(bytes)
        val pieces = ((span + PIECE_MS - 1) / PIECE_MS).coerceAtLeast(1)
        val segments = (0 until pieces).map { k ->
            val begin = at + span * k / pieces
            val end = at + span * (k + 1) / pieces
            val speaker = turn++ % task.speakers
            val text = "Speaker ${speaker + 1}, part ${k + 1} of $pieces of ${key.substringAfter('/')}: " +
                "%.1f s of %d bytes".format((end - begin) / 1000.0, bytes.size)
            mapOf("text" to text, "beginMs" to begin, "endMs" to end, "speakerId" to speaker)
        }
        at += span
        mapOf("objectKey" to key, "segments" to segments)
    }
    return reply(200, mapOf("taskId" to id, "status" to "SUCCESS", "result" to mapOf("transcripts" to transcripts)))
}

// WAV: data bytes over the header's byte rate; anything else: size at BYTES_PER_MS.
private fun spanMs(b: ByteString): Long {
    val rate = if (b.size > 44 && b.rangeEquals(0, ByteString.of(*"RIFF".toByteArray()), 0, 4)) {
        (0..3).sumOf { (b[28 + it].toLong() and 0xff) shl (8 * it) }
    } else 0L
    return if (rate > 0) (b.size - 44) * 1000L / rate else b.size / BYTES_PER_MS.toLong()
}

private fun title(body: Map<String, Any?>): MockResponse {
    val text = (body["text"] as? String)?.trim().orEmpty()
    val max = (body["maxChars"] as? Number)?.toInt() ?: 15
    if (text.isEmpty() || max < 1) return err(400, "text and a positive maxChars are required")
    val first = text.split(Regex("[.!?。！？\n]")).map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: text
    val words = first.replace(Regex("\\s+"), " ")
    var title = if (words.length <= max) words else words.take(max).let { cut ->
        if (words[max] == ' ' || ' ' !in cut) cut else cut.substringBeforeLast(' ')
    }
    if (title.last().isHighSurrogate()) title = title.dropLast(1)
    return reply(200, mapOf("title" to title.trimEnd(' ', ',', ';', ':', '，', '、')))
}

// One realtime task per connection. Audio is cut into SENTENCE_MS stretches; each gets interim
// results as it grows and a final one when full, or at finish-task for the last, shorter one.
private class Realtime : WebSocketListener() {
    var task: String? = null
    var failed = false
    var heard = 0L // samples received in the task
    var count = 0 // samples in the current stretch
    var sumSq = 0.0
    var sentence = 0
    var carry = -1 // low byte of a sample split across frames

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (failed) return
        val header = runCatching { json.fromJson(text) }.getOrNull()?.get("header") as? Map<*, *>
        when (header?.get("action")) {
            "run-task" -> {
                task = header["task_id"] as? String ?: UUID.randomUUID().toString()
                heard = 0; count = 0; sumSq = 0.0; sentence = 0; carry = -1
                send(webSocket, "task-started")
            }
            "finish-task" -> if (task == null) fail(webSocket, "TASK_NOT_STARTED", "finish-task before run-task") else {
                if (count > 0) result(webSocket, true)
                send(webSocket, "task-finished")
                task = null
            }
            else -> fail(webSocket, "INVALID_FRAME", "unknown text frame: ${text.take(80)}")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (failed) return
        if (task == null) return fail(webSocket, "TASK_NOT_STARTED", "audio (${bytes.size} bytes) arrived before run-task")
        for (i in 0 until bytes.size) {
            val b = bytes[i].toInt() and 0xff
            if (carry < 0) { carry = b; continue }
            val s = ((b shl 8) or carry).toShort().toDouble()
            carry = -1
            sumSq += s * s
            heard++
            count++
            if (count == SENTENCE_MS * SAMPLES_PER_MS) result(webSocket, true)
            else if (count % (INTERIM_MS * SAMPLES_PER_MS) == 0) result(webSocket, false)
        }
    }

    fun result(ws: WebSocket, final: Boolean) {
        val db = (20 * log10(sqrt(sumSq / count) / 32768)).coerceAtLeast(-99.0)
        val kind = when { db < -50 -> "silence"; db < -30 -> "quiet audio"; db < -12 -> "audio"; else -> "loud audio" }
        val text = "Sentence ${sentence + 1}: %.1f s of %s at %.0f dBFS".format(count / 1000.0 / SAMPLES_PER_MS, kind, db)
        val sentenceMap = mapOf(
            "begin_time" to (heard - count) / SAMPLES_PER_MS, "end_time" to heard / SAMPLES_PER_MS,
            "text" to text, "sentence_end" to final,
        )
        send(ws, "result-generated", mapOf("output" to mapOf("sentence" to sentenceMap)))
        if (final) { count = 0; sumSq = 0.0; sentence++ }
    }

    fun fail(ws: WebSocket, code: String, message: String) {
        failed = true
        send(ws, "task-failed", extra = mapOf("error_code" to code, "error_message" to message))
        ws.close(1000, "task failed")
    }

    fun send(ws: WebSocket, event: String, payload: Map<String, Any?> = emptyMap(), extra: Map<String, Any?> = emptyMap()) {
        ws.send(json.toJson(mapOf("header" to mapOf("task_id" to task, "event" to event) + extra, "payload" to payload)))
    }
}
