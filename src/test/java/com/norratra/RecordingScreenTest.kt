/*
 * Drives the Recording screen end to end under Robolectric. A shadowed microphone feeds constant
 * PCM, and a MockWebServer on the app's configured ASR port answers the realtime WebSocket and the
 * upload, finalize, task-polling and title calls. Tests start from Home, push realtime events
 * through the captured socket, and then check the UI through test tags and the database through
 * plain SQL. batchReady switches the polled task from RUNNING to SUCCESS. Teardown discards any
 * live recording and turns the mic off before closing everything.
 */
package com.norratra

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norratra.app.MainActivity
import com.norratra.core.data.di.DataModule
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Issue 6: the Recording screen driven from Home, against a local ASR server. */
@RunWith(RobolectricTestRunner::class)
class RecordingScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = DataModule.provideAppDatabase(app)
    private val server = MockWebServer()
    /**
     * The app's realtime socket, captured when it sends run-task, so tests can push results into
     * it.
     */
    private val ws = AtomicReference<WebSocket>()
    /**
     * Mic reads so far; tests use it to see whether capture is running or has stopped.
     */
    private val reads = AtomicInteger()
    /**
     * Volatile because the audio thread reads it; once it is false, every read throws.
     */
    @Volatile private var micOn = true
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A test sets this to turn task polls from RUNNING into SUCCESS with two batch lines.
     */
    @Volatile private var batchReady = false

    @Before fun setUp() {
        // Granted up front so the app's permission check for recording passes.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(a: ByteArray, o: Int, n: Int, b: Boolean): Int {
                    check(micOn) { "mic off" }
                    // Each read blocks for 50 ms and fills the request with 0x10, so about 20
                    // reads arrive per second of real time.
                    reads.incrementAndGet(); Thread.sleep(50); a.fill(0x10, o, o + n); return n
                }
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Query strings are dropped so that routes match on the path alone.
                val p = request.path!!.substringBefore('?')
                val tasks = p.startsWith("/v1/asr/tasks/")
                return when {
                    p == "/v1/asr/realtime" -> MockResponse().withWebSocketUpgrade(Realtime())
                    // The upload URL points back at this server's /put, which gets the empty JSON
                    // reply.
                    p == "/v1/upload/init" -> json("""{"uploadUrl":"${server.url("/put")}","objectKey":"k1"}""")
                    p.endsWith("/finalize") -> json("""{"taskId":"t1"}""")
                    // Until batchReady is set, the task stays RUNNING, so the app keeps polling.
                    tasks && !batchReady -> json("""{"status":"RUNNING"}""")
                    // Two batch segments, one for speaker id 0 and one for speaker id 1, covering
                    // 0 to 1 800 ms.
                    tasks -> json("""{"status":"SUCCESS","result":{"transcripts":[{"segments":[""" +
                        """{"text":"Batch one","beginMs":0,"endMs":900,"speakerId":0},""" +
                        """{"text":"Batch two","beginMs":900,"endMs":1800,"speakerId":1}]}]}}""")
                    p == "/v1/text/title" -> json("""{"title":"Budget Review"}""")
                    else -> json("{}")
                }
            }
        }
    }

    private inner class Realtime : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if ("run-task" in text) {
                ws.set(webSocket); webSocket.send(event("task-started"))
            } else {
                webSocket.send(line("see you", true, 1000)); webSocket.send(event("task-finished"))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit
        /**
         * Echoing the close lets the app's socket finish closing.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }

    @After fun tearDown() {
        // A test left recording discards, so its live task ends before the next test's server starts.
        runCatching { rule.onNodeWithTag("recording_discard").performClick(); waitFor("home") { shown("home_list") } }
        // Turned off before closing, so a capture that is still running fails its reads instead of
        // counting more.
        micOn = false
        scenario?.close()
        server.shutdown()
        db.close()
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    /**
     * Builds the header and payload JSON events the fake server sends; line() wraps a sentence
     * whose end time is its start plus 900 ms.
     */
    private fun event(name: String, payload: String = "") = """{"header":{"event":"$name"},"payload":{$payload}}"""
    private fun line(text: String, final: Boolean, at: Long = 0) = event(
        "result-generated",
        """"output":{"sentence":{"text":"$text","sentence_end":$final,"begin_time":$at,"end_time":${at + 900}}}""",
    )

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; with 0 it only runs
     * what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Real-time bounded wait; [tickMs] also moves the app's clock for its timers and polls. */
    private fun waitFor(what: String, tickMs: Long = 0, cond: () -> Boolean) {
        // Up to 400 rounds, each with at least 25 ms of real sleep, so 10 s or more pass before
        // the test fails; a cond that throws counts as false.
        repeat(400) {
            idle(tickMs)
            rule.waitForIdle()
            if (runCatching(cond).getOrDefault(false)) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun shown(tag: String, text: String? = null) = rule.onAllNodes(
        if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text),
    ).fetchSemanticsNodes().isNotEmpty()

    /** Plain reads through a second Room instance: a Flow there would hold up the app's writes. */
    private fun sql(q: String): List<List<String?>> = db.openHelper.readableDatabase.query(q).use { c ->
        generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
    }

    private fun rows() = sql("SELECT id, status, title FROM recordings")

    private fun startRecording(withServer: Boolean = true) {
        // Bound to the port in the app's BuildConfig URL, so the app's requests reach this server
        // with no override.
        if (withServer) server.start(InetAddress.getByName("127.0.0.1"), BuildConfig.MS_ASR_HTTP_URL.toHttpUrl().port)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithTag("home_new_recording").performClick()
        // More than three mic reads and a single row in Recording show that capture is running and
        // the draft row is stored.
        waitFor("recorder running") { reads.get() > 3 && rows().single()[1] == "Recording" }
        if (withServer) waitFor("live task") { ws.get() != null }
    }

    private fun id() = rows().single()[0]!!

    @Test fun recordShowsServerLinesPartialReplacedByFinal() {
        startRecording()
        ws.get().send(line("hello wor", false))
        waitFor("partial") { shown("recording_line_partial", "hello wor") }
        ws.get().send(line("hello world", true))
        // The final line for the same sentence must take the place of the partial one.
        waitFor("final") { shown("recording_line_final", "hello world") && !shown("recording_line_partial") }
    }

    private fun elapsed() = rule.onNodeWithTag("recording_elapsed").fetchSemanticsNode().config[SemanticsProperties.Text][0].text
    /**
     * Minutes and seconds from ms: 61 500 gives "01:01".
     */
    private fun mmss(ms: Long) = "%02d:%02d".format(ms / 60_000, ms / 1000 % 60)

    @Test fun pauseStopsTheClockAndResumeGoesOn_markWhilePausedUsesPausedTime() {
        startRecording()
        // Comparing text works here because both sides are fixed-width mm:ss.
        waitFor("2 s", tickMs = 1_000) { elapsed() >= "00:02" }
        rule.onNodeWithTag("recording_pause").performClick()
        waitFor("paused") { shown("recording_status", "已暂停") }
        val paused = elapsed()
        // Two seconds of real time and three of looper time pass, and neither may move the paused
        // clock.
        Thread.sleep(2_000)
        idle(3_000)
        assertEquals(paused, elapsed())
        rule.onNodeWithTag("recording_mark").performClick()
        // The marker feedback must show the paused time, not a later one.
        waitFor("mark at paused time") { shown("recording_marker_feedback", "已标记 $paused") }
        rule.onNodeWithTag("recording_pause").performClick()
        waitFor("goes on", tickMs = 1_000) { shown("recording_status", "录音中") && elapsed() > paused }
    }

    @Test fun markStoresMarkerAtElapsedTimeAndShowsFeedback() {
        startRecording()
        waitFor("1 s", tickMs = 1_000) { elapsed() >= "00:01" }
        rule.onNodeWithTag("recording_mark").performClick()
        waitFor("marker") { sql("SELECT * FROM markers").isNotEmpty() }
        val (rid, at) = sql("SELECT recordingId, timestampMs FROM markers").single()
        assertEquals(id(), rid)
        // The clock was ticked at least 1 s before the tap, so the stored timestamp is at least 1
        // 000 ms.
        assertTrue(at!!.toLong() >= 1_000)
        waitFor("feedback") { shown("recording_marker_feedback", "已标记 " + mmss(at.toLong())) }
    }

    @Test fun finishStoresDraftAndSegmentsThenDetailGetsBatchLinesAndTitle() {
        startRecording()
        // The title read at start must still be there after finish, before the batch title
        // arrives.
        val (id, _, startTitle) = rows().single()
        ws.get().send(line("hello world", true))
        waitFor("final") { shown("recording_line_final", "hello world") }
        rule.onNodeWithTag("recording_finish").performClick()
        waitFor("detail") { shown("detail_title") }
        assertEquals(listOf(id, "Transcribing", startTitle), rows().single())
        // "see you" is the fake server's reply to the app's later text frame and starts at 1 000
        // ms, so it sorts after "hello world" at 0.
        assertEquals(
            listOf(listOf("hello world"), listOf("see you")),
            sql("SELECT text FROM transcript_lines ORDER BY startMs"),
        )
        val path = sql("SELECT path FROM segments WHERE recordingId = '$id'").single().single()!!
        assertTrue(File(path).length() > 0)
        // Only from here on do task polls succeed, which brings the batch lines and the generated
        // title.
        batchReady = true
        waitFor("batch") { shown("detail_title", "Budget Review") && shown("detail_line_1", "Batch two") }
        assertEquals("Done", rows().single()[1])
    }

    @Test fun discardDeletesTheRowAndReturnsHome() {
        startRecording()
        rule.onNodeWithTag("recording_discard").performClick()
        waitFor("home") { shown("home_new_recording") && rows().isEmpty() }
    }

    @Test fun failedDiscardShowsMessageAndKeepsTheRowForAnotherTry() {
        startRecording()
        // The trigger aborts every delete on recordings, so the discard fails and the screen must
        // report an error.
        db.openHelper.writableDatabase.execSQL("CREATE TRIGGER keep BEFORE DELETE ON recordings BEGIN SELECT RAISE(ABORT, 'kept'); END")
        rule.onNodeWithTag("recording_discard").performClick()
        waitFor("message") { shown("recording_error") && rows().size == 1 }
        db.openHelper.writableDatabase.execSQL("DROP TRIGGER keep")
        rule.onNodeWithTag("recording_discard").performClick()
        waitFor("home") { shown("home_new_recording") && rows().isEmpty() }
    }

    @Test fun backWhileRecordingSavesItInsteadOfLeavingTheMicOn() {
        batchReady = true // lets the saved recording's batch pass end instead of polling on
        startRecording()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("saved") { shown("detail_title") && rows().single()[1] != "Recording" }
        // Reads come every 50 ms, so a count that stays the same over 300 ms means the mic has
        // stopped.
        val n = reads.get()
        Thread.sleep(300)
        assertEquals(n, reads.get())
    }

    @Test fun failedLiveConnectionShowsMessageWhileRecordingGoesOn() {
        // No server is started, so the realtime connection cannot succeed.
        startRecording(withServer = false)
        waitFor("message", tickMs = 1_000) { shown("recording_error", "实时转写连接失败") }
        val before = reads.get()
        // Reads keep growing after the message appears, so the connection failure does not stop
        // capture.
        waitFor("still recording") { reads.get() > before + 3 && shown("recording_status", "录音中") }
    }
}
