/*
 * Builds default titles as a fixed prefix plus month-day hour:minute, using the device's default
 * locale and time zone and leaving out the year.
 */
package com.norratra.app.recording

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun defaultRecordingTitle(timestamp: Long): String {
    return "录音 ${formatRecordingTitleTime(timestamp)}"
}

internal fun formatRecordingTitleTime(timestamp: Long): String {
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
}
