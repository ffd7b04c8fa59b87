/*
 * Tests the recorded-recognition client against a MockWebServer that logs every request. With a
 * session, each segment is uploaded through init and PUT and registered with the session. The
 * session is then finalized with diarization and the task polled until SUCCESS, and the result
 * becomes final lines placed on the recording's timeline. When finalize answers 404, the client
 * instead posts the segments' stored object keys to /v1/asr/recorded without uploading. A FAILED
 * task surfaces as an IOException carrying the server message.
 */
package com.norratra.core.asr

import com.norratra.core.model.Segment
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion.Final
import com.norratra.core.model.UploadState
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.rules.TemporaryFolder

// Robolectric: coroutine stack-trace recovery probes android.os.Build, which breaks later sandboxes if loaded outside one.
@RunWith(RobolectricTestRunner::class)
class OkHttpRecordedRecognizerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * One entry per request: method, path, token header and body, space-separated.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Replies for task polls in order; once the queue is empty, each poll gets "{}".
     */
    private val polls = ConcurrentLinkedQueue<String>()
    private var finalizeCode = 200
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val body = request.body.readUtf8()
                log += "${request.method} $path ${request.getHeader("X-ASR-Server-Token")} $body"
                // The filename in the init body picks both the PUT path and the key: s0.wav gets
                // /put/s0.wav and key-s0.wav.
                val name = Regex("\"filename\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                return MockResponse().setResponseCode(if (path.endsWith("finalize")) finalizeCode else 200).setBody(
                    when {
                        path == "/v1/upload/init" -> """{"uploadUrl":"${url("/put/$name")}","objectKey":"key-$name"}"""
                        path.endsWith("finalize") -> """{"data":{"taskId":"T"}}"""
                        path == "/v1/asr/recorded" -> """{"task_id":"T"}"""
                        path == "/v1/asr/tasks/T" -> polls.poll() ?: "{}"
                        else -> "{}"
                    },
                )
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val recognizer = OkHttpRecordedRecognizer(server.url("/").toString(), "tok", pollIntervalMs = 1)

    @After fun stop() = server.shutdown()

    /**
     * Segment i is a 64-byte file s<i>.wav lasting 60 s from startMs, Pending, with an optional
     * object key.
     */
    private fun segment(index: Int, startMs: Long, key: String? = null) = Segment(
        "s$index", "rec", index, tmp.newFile("s$index.wav").apply { writeBytes(ByteArray(64)) }.path,
        startMs, startMs + 60_000, UploadState.Pending, key,
    )

    @Test fun uploadsFinalizesPollsAndParses() = runBlocking {
        polls += """{"status":"RUNNING"}"""
        polls += """{"status":"SUCCESS","result":{"transcripts":[
            {"segments":[{"text":"b","beginMs":3000,"endMs":4000,"speakerId":1},
                         {"text":"x","beginMs":0,"endMs":1,"speakerId":0,"isFinal":false}]},
            {"segments":[{"text":"a","begin_ms":1000,"end_ms":2000,"speaker_id":"speaker_0"}]}]}}"""
        // Segments are passed out of index order. Both result lines are shifted by 5000 ms, the
        // start of segment 0, so "b" at 3000–4000 becomes 8000–9000, and the non-final "x" is
        // dropped. Lines come out in time order with ids numbered from 0, and "speaker_0" is read
        // as speaker 0.
        val lines = withTimeout(10_000) { recognizer.recognize("rec", listOf(segment(1, 65_000), segment(0, 5_000)), 2) }
        assertEquals(
            listOf(
                TranscriptLine("rec-final-1", "rec", Final, 0, 6_000, 7_000, "a"),
                TranscriptLine("rec-final-0", "rec", Final, 1, 8_000, 9_000, "b"),
            ),
            lines,
        )
        val put = log.filter { it.startsWith("PUT") }
        // PUTs go out in index order and carry no token.
        assertEquals(listOf("PUT /put/s0.wav null", "PUT /put/s1.wav null"), put.map { it.substringBeforeLast(' ') })
        assertEquals(
            listOf("""{"objectKey":"key-s0.wav"}""", """{"objectKey":"key-s1.wav"}"""),
            log.filter { "/session/rec/segment tok" in it }.map { it.substringAfterLast(' ') },
        )
        assertEquals(
            """POST /v1/asr/session/rec/finalize tok {"diarizationEnabled":true,"async":true,"speakerCount":2}""",
            log.single { "finalize" in it },
        )
        // Two polls are made: RUNNING, then SUCCESS.
        assertEquals(2, log.count { it.startsWith("GET /v1/asr/tasks/T tok") })
    }

    @Test fun missingSessionFallsBackToObjectKeysAndFailedTaskThrows() = runBlocking {
        // A 404 from finalize is what sends the client to the fallback path.
        finalizeCode = 404
        polls += """{"data":{"status":"FAILED","message":"no speech"}}"""
        val error = assertThrows(IOException::class.java) {
            runBlocking { withTimeout(10_000) { recognizer.recognize("rec", listOf(segment(0, 0, "pre")), null) } }
        }
        assertEquals("no speech", error.message)
        // With a null speaker count, the body has no speakerCount field.
        assertEquals(
            """POST /v1/asr/recorded tok {"objectKeys":["pre"],"diarizationEnabled":true,"async":true}""",
            log.single { "recorded" in it },
        )
        // The segment already has key "pre", so nothing is uploaded or registered.
        assertEquals(0, log.count { "upload" in it || "segment" in it })
    }
}
