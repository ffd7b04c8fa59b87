/*
 * Two-value tag that TranscriptLine.version carries to separate Draft from Final lines.
 */
package com.norratra.core.model

enum class TranscriptVersion { Draft, Final }
