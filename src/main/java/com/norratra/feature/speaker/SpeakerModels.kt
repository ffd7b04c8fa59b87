/*
 * Builds the fallback speaker name; speaker 3 gives "Speaker 3".
 */
package com.norratra.feature.speaker

fun defaultSpeakerName(speakerId: Int): String = "Speaker $speakerId"
