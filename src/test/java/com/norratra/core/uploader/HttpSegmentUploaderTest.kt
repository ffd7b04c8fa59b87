/*
 * Tests HttpSegmentUploader against a local MockWebServer. Upload-init gets a put URL and an
 * object key built from the file name, and segment registration gets the next queued status code.
 * The server also records every init name and every registration's status and body. The tests
 * check that segments register in index order and that a 503 is retried while a 404 fails with an
 * IOException. They also check that the checkpoint file lets a new uploader resume unfinished
 * segments and skip finished ones.
 */
package com.norratra.core.uploader

import com.norratra.core.model.Segment
import com.norratra.core.model.UploadState
import java.io.IOException
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.rules.TemporaryFolder

// Robolectric: coroutine stack-trace recovery probes android.os.Build, which breaks later sandboxes if loaded outside one.
@RunWith(RobolectricTestRunner::class)
class HttpSegmentUploaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val registered = CopyOnWriteArrayList<String>()
    private val inits = CopyOnWriteArrayList<String>()
    /**
     * Status codes for successive registrations, one per request; when the queue is empty, a
     * registration gets 200.
     */
    private val registerCodes = ConcurrentLinkedQueue<Int>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                // Takes the first "filename" string from the request's JSON text by pattern; null
                // when the body has none.
                val name = Regex("\"filename\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                // Any other path, including the PUT to the returned upload URL, gets an empty
                // response with the default 200.
                return when (request.path) {
                    "/v1/upload/init" -> MockResponse().also { inits += name.orEmpty() }
                        .setBody("""{"data":{"uploadUrl":"${url("/put/$name")}","objectKey":"key-$name"}}""")
                    "/v1/asr/session/rec/segment" -> MockResponse().setResponseCode(registerCodes.poll() ?: 200)
                        .setBody("{}").also { registered += "${it.status.split(' ')[1]} $body" }
                    else -> MockResponse()
                }
            }
        }
        // Port 0 lets the system pick a free port; the url() calls in the dispatcher resolve
        // against it once requests arrive.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * Lazy because TemporaryFolder creates its root only when the rule starts, and reading
     * tmp.root in a field initializer would throw.
     */
    private val checkpoint by lazy { tmp.root.resolve("cp/upload-checkpoint.tsv") }

    @After fun stop() = server.shutdown()

    /**
     * 10 ms retry delays keep retries quick; the shared checkpoint path lets a second uploader in
     * one test see the first one's progress.
     */
    private fun uploader() = HttpSegmentUploader(
        UploaderConfig(
            baseUrl = server.url("/").toString(), serverToken = null, checkpointFile = checkpoint,
            initialRetryDelayMs = 10, recoveryRetryDelayMs = 10,
        ),
    )

    /**
     * Each call writes a fresh 32-byte file and spans index*1000 to index*1000+1000 ms, so
     * segment(1) covers 1000–2000.
     */
    private fun segment(index: Int) = Segment(
        "s$index", "rec", index, tmp.root.resolve("s$index.m4a").apply { writeBytes(ByteArray(32)) }.path,
        index * 1_000L, index * 1_000L + 1_000, UploadState.Pending, null,
    )

    @Test fun uploadsInIndexOrderAndRetriesServerErrors() = runBlocking {
        registerCodes += 503
        val up = uploader()
        up.enqueue(segment(1))
        // With only index 1 queued, no state is emitted within 300 ms, so s1 waits for s0.
        assertNull(withTimeoutOrNull(300) { up.states.first() })
        up.enqueue(segment(0))
        assertEquals("key-s1.m4a", withTimeout(10_000) { up.awaitUploaded(segment(1)) }.objectKey)
        up.close()
        // Each record is split into status and body objectKey: s0 gets 503 and is retried to 200,
        // and only then s1 registers.
        assertEquals(
            listOf("503" to "key-s0.m4a", "200" to "key-s0.m4a", "200" to "key-s1.m4a"),
            registered.map { it.substringBefore(' ') to it.substringAfter("\"objectKey\":\"").substringBefore('"') },
        )
    }

    @Test fun clientErrorFailsWithoutRetryAndCheckpointResumesAfterRestart() = runBlocking {
        val first = uploader()
        withTimeout(10_000) { first.awaitUploaded(segment(0)) }
        registerCodes += 404
        assertThrows(IOException::class.java) { runBlocking { withTimeout(10_000) { first.awaitUploaded(segment(1)) } } }
        first.close()
        assertEquals(listOf("200", "404"), registered.map { it.substringBefore(' ') })

        val second = uploader()
        // The second uploader reports s1 Done without s1 being enqueued, so it resumed s1 from the
        // checkpoint.
        withTimeout(10_000) { second.states.first { it == "s1" to UploadState.Done } }
        assertEquals("key-s0.m4a", withTimeout(10_000) { second.awaitUploaded(segment(0)) }.objectKey)
        second.close()
        assertEquals(listOf("200", "404", "200"), registered.map { it.substringBefore(' ') })
        // s1 went through init twice and s0 once, so s0's key came from the checkpoint with no new
        // upload.
        assertEquals(listOf("s0.m4a", "s1.m4a", "s1.m4a"), inits)
    }

    @Test fun segmentCheckpointedBothDoneAndPendingDoesNotHoldUpTheQueue() = runBlocking {
        uploader().apply { withTimeout(10_000) { awaitUploaded(segment(0)) } }.close()
        val done = checkpoint.readLines().single().split('\t')
        val path = Base64.getUrlEncoder().withoutPadding().encodeToString(segment(0).path.toByteArray())
        // Adds a P row that reuses the done row's second and third fields and segment 0's values,
        // with the path in unpadded URL-safe Base64, so s0 is both done and pending.
        checkpoint.appendText(listOf("P", done[1], done[2], "0", path, "0", "1000", ".").joinToString("\t") + "\n")
        val up = uploader()
        assertEquals("key-s1.m4a", withTimeout(10_000) { up.awaitUploaded(segment(1)) }.objectKey)
        up.close()
        assertEquals(listOf("s0.m4a", "s1.m4a"), inits)
    }
}
