/*
 * Holds one indexed piece of a recording with its time span, path and upload state.
 */
package com.norratra.core.model

data class Segment(
    val id: String,
    val recordingId: String,
    val index: Int,
    val path: String,
    val startMs: Long,
    val endMs: Long,
    val upload: UploadState,
    val objectKey: String?,
)
