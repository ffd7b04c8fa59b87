/*
 * Wraps AudioManager's request-based focus API behind AudioFocusGateway. Each request built for a
 * listener is stored under that listener, and abandonAudioFocus looks it up again, because the
 * platform abandons by request object rather than by listener.
 */
package com.norratra.app.recording

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Requests AUDIOFOCUS_GAIN for the whole recording session. Each listener's AudioFocusRequest is
 * kept so abandoning with the same listener abandons that same request.
 */
class AudioManagerFocusGateway @Inject constructor(
    @ApplicationContext context: Context,
) : AudioFocusGateway {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val requests = ConcurrentHashMap<AudioManager.OnAudioFocusChangeListener, AudioFocusRequest>()

    override fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(listener)
            .build()
        // Stored before asking, so the entry exists whatever the request returns; a repeat request
        // with the same listener replaces the stored one.
        requests[listener] = request
        return audioManager.requestAudioFocus(request)
    }

    override fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener) {
        // remove returns null for a listener that was never registered or was already abandoned,
        // and then nothing is called.
        requests.remove(listener)?.let(audioManager::abandonAudioFocusRequest)
    }
}
