/*
 * Indirection over AudioManager focus calls, each taking the focus change listener to register or
 * release.
 */
package com.norratra.app.recording

import android.media.AudioManager

interface AudioFocusGateway {
    fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int
    fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener)
}
