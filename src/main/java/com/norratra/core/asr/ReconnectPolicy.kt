/*
 * Computes exponential reconnect backoff, capped at maxDelayMs.
 */
package com.norratra.core.asr

import kotlin.math.pow

data class ReconnectPolicy(
    val initialDelayMs: Long = 500,
    val maxDelayMs: Long = 8_000,
    val multiplier: Double = 2.0,
) {
    fun delayForAttempt(attempt: Int): Long {
        // With the defaults, attempt 0 gives 500, attempt 3 gives 4000, and attempt 5 gives 16000,
        // which is capped to 8000.
        val raw = initialDelayMs * multiplier.pow(attempt.toDouble())
        return raw.toLong().coerceAtMost(maxDelayMs)
    }
}
