/*
 * Holds a single boolean switch, enabled, with data-class equality.
 */
package com.norratra.app.recording

data class SegmentUploadPolicy(
    val enabled: Boolean,
)
