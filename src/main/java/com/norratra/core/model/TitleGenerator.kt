package com.norratra.core.model

/**
 * The result is nullable, so callers need a fallback; maxChars defaults to 15.
 */
interface TitleGenerator {
    /**
     * Generate a title of at most maxChars characters from the given text.
     */
    suspend fun generate(text: String, maxChars: Int = 15): String?
}
