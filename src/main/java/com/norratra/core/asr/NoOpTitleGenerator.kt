/*
 * Never produces a title, returning null for any text.
 */
package com.norratra.core.asr

import com.norratra.core.model.TitleGenerator

class NoOpTitleGenerator : TitleGenerator {
    override suspend fun generate(text: String, maxChars: Int): String? = null
}
