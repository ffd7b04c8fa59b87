/*
 * Drives the session finalizer end to end over the DataModule Room database and a MockWebServer.
 * The server answers upload init, PUT, segment registration, session finalize, task polling and
 * title generation. complete() first stores the recording as Transcribing with its draft lines and
 * returns a recognition job. That job uploads two generated segments, finalizes the session and
 * polls the task, then writes final lines, a speaker count and a generated title, or a Failed
 * status. Every finalize reply waits on a latch, so a test can inspect or rename a row while
 * recognition is still running.
 */
package com.norratra.app.recording

import android.app.Application
import com.norratra.core.asr.OkHttpRecordedRecognizer
import com.norratra.core.asr.OkHttpTitleGenerator
import com.norratra.core.data.di.DataModule
import com.norratra.core.data.repository.RecordingRepositoryImpl
import com.norratra.core.model.RealtimeTranscriber.DraftLine
import com.norratra.core.model.TranscriptionStatus
import com.norratra.core.recorder.RecordedAudioSegment
import com.norratra.core.uploader.HttpSegmentUploader
import com.norratra.core.uploader.UploaderConfig
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

// Plain Application: the app's own start-up recovery must not race these files and rows.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RecordingSessionFinalizerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = DataModule.provideAppDatabase(context)
    private val repository = RecordingRepositoryImpl(db.recordingDao())
    /**
     * Held until a test counts it down, or five seconds pass, so recognition stays in flight
     * meanwhile.
     */
    private val finalizeGate = CountDownLatch(1)
    /**
     * Counts upload inits across all recordings, so the first recording's two segments get the
     * object keys k1 and k2.
     */
    private val keys = AtomicInteger()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val body = when {
                    // The upload URL points back at this server under /put/, so the following PUT
                    // is answered by the next branch.
                    path == "/v1/upload/init" -> keys.incrementAndGet().let { """{"uploadUrl":"${url("/put/k$it")}","objectKey":"k$it"}""" }
                    path.startsWith("/put/") || path.endsWith("/segment") -> "{}"
                    // Waits on the gate, then answers with a task id taken from the path:
                    // splitting "/v1/asr/session/ok/finalize" on '/' puts "ok" at index 4, so each
                    // recording's id picks its own poll reply below.
                    path.endsWith("/finalize") -> {
                        finalizeGate.await(5, TimeUnit.SECONDS)
                        """{"taskId":"${path.split('/')[4]}"}"""
                    }
                    // Only the task named "fail" fails; any other task succeeds with two lines
                    // from speakers 0 and 1.
                    path == "/v1/asr/tasks/fail" -> """{"status":"FAILED"}"""
                    path.startsWith("/v1/asr/tasks/") -> """{"status":"SUCCESS","result":{"transcripts":[{"segments":[
                        {"text":"周一发布","beginMs":0,"endMs":900,"speakerId":0},
                        {"text":"我来测试","beginMs":1000,"endMs":1800,"speakerId":1}]}]}}"""
                    path == "/v1/text/title" -> """{"title":"发布计划"}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val baseUrl = server.url("/").toString()
    private val uploader = HttpSegmentUploader(
        UploaderConfig(baseUrl = baseUrl, serverToken = null, checkpointFile = File(context.filesDir, "uploads.tsv"), retryEnabled = false),
    )
    /**
     * The segment provider writes two 320-byte files per recording, covering 0–1000 and 1000–2000
     * ms, and both upload and recognition policies are switched on.
     */
    private val finalizer = RecordingSessionFinalizer(
        repository, RoomRecordingSegmentStore(db.recordingDao()), uploader, SegmentUploadPolicy(true),
        { id ->
            (0..1).map { i ->
                val file = File(context.filesDir, "$id.$i.m4a").apply { writeBytes(ByteArray(320)) }
                RecordedAudioSegment(id, i, file, i * 1_000L, i * 1_000L + 1_000)
            }
        },
        OkHttpRecordedRecognizer(baseUrl, null, pollIntervalMs = 10), RecordedRecognitionPolicy(true),
        OkHttpTitleGenerator(baseUrl, null),
    )

    /**
     * One final draft line from 0 to 900 ms is what the row holds until recognition replaces it.
     */
    private fun snapshot(id: String) =
        RecordingSessionSnapshot(id, "录音 $id", 1_000L, 2_000L, "", listOf(DraftLine("草稿", true, 0, 900)))

    @After
    fun tearDown() {
        uploader.close()
        server.shutdown()
        db.close()
    }

    @Test
    fun completeStoresTranscribingThenDoneWithFinalLinesAndGeneratedTitle() = runBlocking {
        // complete() has returned while finalize is still held, so only the Transcribing status
        // and the draft line are stored yet.
        val result = finalizer.complete(snapshot("ok"))
        assertEquals(TranscriptionStatus.Transcribing, repository.get("ok")!!.status)
        assertEquals(listOf("草稿"), repository.observeLines("ok").first().map { it.text })

        finalizeGate.countDown()
        withTimeout(10_000) { result.recordedRecognitionJob!!.join() }
        val done = repository.get("ok")!!
        // Speaker count 2 comes from the two distinct speaker ids in the SUCCESS result.
        assertEquals(listOf(TranscriptionStatus.Done, "发布计划", 2), listOf(done.status, done.title, done.speakerCount))
        assertEquals(listOf("周一发布", "我来测试"), repository.observeLines("ok").first().map { it.text })
        assertEquals(listOf("k1", "k2"), db.recordingDao().getSegments("ok").map { it.objectKey })
    }

    @Test
    fun titleRenamedDuringRecognitionIsKeptOnFailureAndOnSuccess() = runBlocking {
        // Both recognitions are started before either title is changed, and the held finalize
        // keeps them running while the rename lands.
        val jobs = listOf("fail", "ok").map { finalizer.complete(snapshot(it)).recordedRecognitionJob!! }
        listOf("fail", "ok").forEach { repository.setTitle(it, "客户会议") }
        finalizeGate.countDown()
        withTimeout(10_000) { jobs.joinAll() }

        val failed = repository.get("fail")!!
        val done = repository.get("ok")!!
        // Neither a Failed status nor a generated title may overwrite a title set during
        // recognition.
        assertEquals(listOf(TranscriptionStatus.Failed, "客户会议"), listOf(failed.status, failed.title))
        assertEquals(listOf(TranscriptionStatus.Done, "客户会议"), listOf(done.status, done.title))
    }
}
