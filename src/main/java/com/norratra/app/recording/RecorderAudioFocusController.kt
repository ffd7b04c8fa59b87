package com.norratra.app.recording

import android.media.AudioManager
import com.norratra.core.model.Recorder
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Pauses the recorder when another app takes audio focus and resumes it when focus comes back.
 * A duckable loss is ignored: ducking lowers playback, not the microphone.
 */
class RecorderAudioFocusController @Inject constructor(
    private val recorder: Recorder,
    private val gateway: AudioFocusGateway,
) : AudioFocusController {
    /** Focus callbacks arrive on the main thread, so pause and resume start there at once. */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    private val mutableState = MutableStateFlow(AudioFocusState())
    override val state: StateFlow<AudioFocusState> = mutableState.asStateFlow()

    private val listener = AudioManager.OnAudioFocusChangeListener(::onFocusChange)

    /** Starts a session with a clear state; true when focus was granted. */
    override fun request(): Boolean {
        mutableState.value = AudioFocusState()
        return gateway.requestAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun abandon() {
        gateway.abandonAudioFocus(listener)
    }

    private fun onFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mutableState.value = AudioFocusState(pausedByFocus = true, message = FOCUS_LOST_MESSAGE)
                scope.launch { recorder.pause() }
            }
            AudioManager.AUDIOFOCUS_GAIN -> if (mutableState.value.pausedByFocus) {
                mutableState.value = AudioFocusState()
                scope.launch { recorder.resume() }
            }
        }
    }

    private companion object {
        const val FOCUS_LOST_MESSAGE = "音频焦点被占用，录音已暂停"
    }
}
