/*
 * Runs the realtime transcriber against a WebSocket served by MockWebServer. The first test walks
 * one whole session: run-task, task-started, a PCM frame answered by a partial line, finish-task,
 * twenty final lines and task-finished. It then checks the lines emitted, the frames sent in order
 * and the token on the upgrade request. The second test checks that a slow close of a finished
 * socket does not make the transcriber reconnect while the next recording's session is open.
 */
package com.norratra.core.asr

import com.norratra.core.model.RealtimeTranscriber.DraftLine
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: coroutine stack-trace recovery probes android.os.Build, which breaks later sandboxes if loaded outside one.
@RunWith(RobolectricTestRunner::class)
class OkHttpRealtimeTranscriberTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Client frames in arrival order: text frames as sent, binary frames as "pcm" and their byte
     * size.
     */
    private val frames = LinkedBlockingQueue<String>()

    @After fun stop() = server.shutdown()

    /**
     * Every server event carries the task id that taskIdFactory gives the client.
     */
    private fun event(name: String, payload: String = "{}") =
        """{"header":{"task_id":"task-1","event":"$name"},"payload":$payload}"""

    private fun result(text: String, final: Boolean, end: Int) = event(
        "result-generated",
        """{"output":{"sentence":{"text":"$text","sentence_end":$final,"begin_time":0,"end_time":$end}}}""",
    )

    @Test fun sessionRunsFromRunTaskToTaskFinishedWithLinesOut() = runBlocking {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames += text
                if ("run-task" in text) webSocket.send(event("task-started"))
                if ("finish-task" in text) {
                    // All twenty finals are sent before task-finished, and the test expects every
                    // one of them on lines after finish().
                    repeat(20) { webSocket.send(result("line $it", true, 500)) }
                    webSocket.send(event("task-finished"))
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames += "pcm ${bytes.size}"
                webSocket.send(result("hello", false, 200))
            }

            // Closing back completes the close handshake the client started.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        val url = server.url("/v1/asr/realtime").toString().replaceFirst("http", "ws")
        val t = OkHttpRealtimeTranscriber(url, "tok", model = "m", taskIdFactory = { "task-1" })
        val lines = Channel<DraftLine>(Channel.UNLIMITED)
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // subscribed before connect sends anything.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { t.lines.collect(lines::send) }
        withTimeout(10_000) {
            t.connect("rec")
            t.sendPcm(ByteArray(320))
            assertEquals(DraftLine("hello", false, 0, 200), lines.receive())
            t.finish()
            assertEquals(List(20) { DraftLine("line $it", true, 0, 500) }, List(20) { lines.receive() })
        }
        collector.cancel()
        val upgrade = server.takeRequest()
        // The token travels both as the server_token query parameter and as the X-ASR-Server-Token
        // header.
        assertEquals("/v1/asr/realtime?server_token=tok" to "tok", upgrade.path to upgrade.getHeader("X-ASR-Server-Token"))
        assertEquals(AsrWebSocketProtocol().encodeRunTask("task-1", "m", "pcm", 16_000, listOf("zh")), frames.poll(5, SECONDS))
        assertEquals("pcm 320", frames.poll(5, SECONDS))
        assertEquals(AsrWebSocketProtocol().encodeFinishTask("task-1"), frames.poll(5, SECONDS))
    }

    @Test fun lateCloseOfTheFinishedSocketDoesNotReopenOverTheNextRecording() = runBlocking {
        val opened = AtomicInteger()
        repeat(3) {
            // Three upgrades are queued but only two connects are made, so a third open would mean
            // an unwanted reconnect.
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { opened.incrementAndGet() }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    webSocket.send(event(if ("run-task" in text) "task-started" else "task-finished"))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Delays each socket's close by 300 ms, so the first one finishes closing
                    // after connect("second") has already run.
                    Thread.sleep(300)
                    webSocket.close(code, null)
                }
            }))
        }
        val url = server.url("/v1/asr/realtime").toString().replaceFirst("http", "ws")
        // A 10 ms initial retry delay means any wrong reconnect would happen well inside the
        // one-second wait below.
        val t = OkHttpRealtimeTranscriber(url, null, retryPolicy = ReconnectPolicy(initialDelayMs = 10))
        withTimeout(10_000) {
            t.connect("first")
            t.finish()
            t.connect("second")
        }
        Thread.sleep(1_000)
        assertEquals(2, opened.get())
        // Ends the second session so it does not stay open.
        withTimeout(10_000) { t.finish() }
    }
}
