/*
 * Requests a short title for a text from an HTTP server. It posts the trimmed text and maxChars as
 * JSON, running on the injected dispatcher. It reads the reply into an untyped map and takes the
 * title from a nested data object or from the top level. A blank base URL, blank text, a
 * non-success status, an unparsable body, a missing title or any thrown error all produce null
 * rather than an exception.
 */
package com.norratra.core.asr

import com.norratra.core.model.TitleGenerator
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration

class OkHttpTitleGenerator(
    private val baseUrl: String,
    private val serverToken: String?,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(30))
        .readTimeout(Duration.ofSeconds(30))
        .writeTimeout(Duration.ofSeconds(30))
        .build(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TitleGenerator {
    private val moshi = Moshi.Builder().build()
    /**
     * A single untyped map adapter both serializes the request payload and parses the response, so
     * nested JSON objects arrive as plain maps.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    override suspend fun generate(text: String, maxChars: Int): String? = withContext(dispatcher) {
        val cleanText = text.trim()
        // Returns before any network work when no server is configured or there is nothing to
        // title.
        if (baseUrl.isBlank() || cleanText.isBlank()) return@withContext null
        runCatching {
            // For example, text "  Weekly sync " with maxChars 40 is sent as {"text":"Weekly
            // sync","maxChars":40}.
            val payload = linkedMapOf("text" to cleanText, "maxChars" to maxChars)
            val request = Request.Builder()
                .url(endpoint("/v1/text/title"))
                .post(mapAdapter.toJson(payload).toRequestBody(JSON_MEDIA_TYPE))
                .apply {
                    // The header is added only for a non-blank token, so servers without
                    // authentication get a bare request.
                    if (!serverToken.isNullOrBlank()) {
                        header(SERVER_TOKEN_HEADER, serverToken)
                    }
                }
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = mapAdapter.fromJson(response.body?.string().orEmpty()) ?: return@withContext null
                // The title may be wrapped in a "data" object or sit at the top level.
                val data = body.mapOrNull("data")
                val title = data?.stringOrNull("title") ?: body.stringOrNull("title")
                // A title made only of whitespace counts as missing and yields null.
                title?.trim()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    private fun endpoint(path: String): String {
        // Strips trailing slashes, so a base of "host/api/" produces "host/api/v1/text/title" with
        // no doubled slash.
        return "${baseUrl.trimEnd('/')}$path"
    }

    private fun Map<*, *>.stringOrNull(name: String): String? = this[name] as? String

    private fun Map<*, *>.mapOrNull(name: String): Map<*, *>? = this[name] as? Map<*, *>

    private companion object {
        const val SERVER_TOKEN_HEADER = "X-ASR-Server-Token"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
