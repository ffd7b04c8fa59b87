/*
 * Gathers upload settings: target URLs, an optional token, a checkpoint file, retry timing, an
 * OkHttp client and the coroutine dispatcher.
 */
package com.norratra.core.uploader

import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient

data class UploaderConfig(
    val endpointUrl: String = "",
    val baseUrl: String = endpointUrl,
    val serverToken: String? = System.getenv("MS_ASR_TOKEN")?.takeIf(String::isNotBlank),
    val checkpointFile: File,
    val retryEnabled: Boolean = true,
    val initialRetryDelayMs: Long = 1_000,
    val maxRetryDelayMs: Long = 60_000,
    val maxRetries: Int = 3,
    val recoveryRetryDelayMs: Long = 30_000,
    val queueSettleDelayMs: Long = 10,
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(30))
        .readTimeout(Duration.ofSeconds(120))
        .writeTimeout(Duration.ofSeconds(120))
        .build(),
    val dispatcher: CoroutineDispatcher = Dispatchers.IO,
)
