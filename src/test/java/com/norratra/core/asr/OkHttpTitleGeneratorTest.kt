/*
 * Checks that the title generator sends trimmed text with the server token and returns a trimmed
 * title, or null for a blank title, a failing status or blank input.
 */
package com.norratra.core.asr

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OkHttpTitleGeneratorTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val generator = OkHttpTitleGenerator(server.url("/").toString(), "tok")

    @After fun stop() = server.shutdown()

    @Test fun returnsTrimmedTitleElseNull() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"data":{"title":"  Budget review "}}"""))
        assertEquals("Budget review", generator.generate("  we discussed the budget ", 12))
        val request = server.takeRequest()
        assertEquals("/v1/text/title tok", "${request.path} ${request.getHeader("X-ASR-Server-Token")}")
        assertEquals("""{"text":"we discussed the budget","maxChars":12}""", request.body.readUtf8())

        server.enqueue(MockResponse().setBody("""{"title":"   "}"""))
        assertNull(generator.generate("text"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"title":"Nope"}"""))
        // A 500 yields null even though its body holds a title.
        assertNull(generator.generate("text"))
        // Blank input returns null without a request: the server saw three requests, not four.
        assertNull(generator.generate("   "))
        assertEquals(3, server.requestCount)
    }
}
