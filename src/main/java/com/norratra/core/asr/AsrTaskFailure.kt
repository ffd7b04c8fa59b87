/*
 * Failure message with an optional code, which defaults to null.
 */
package com.norratra.core.asr

data class AsrTaskFailure(val message: String, val code: String? = null)
