/*
 * Holds the speech recognition endpoint and optional server token, normalised from build
 * configuration values.
 */
package com.norratra.app.recording

data class AsrRuntimeConfig(
    val endpointUrl: String,
    val serverToken: String?,
) {
    companion object {
        fun fromBuildConfig(endpointUrl: String, token: String): AsrRuntimeConfig =
            AsrRuntimeConfig(
                endpointUrl = endpointUrl.trim(),
                serverToken = token.trim().ifBlank { null },
            )
    }
}
