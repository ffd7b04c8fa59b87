/*
 * Checks that the focus controller pauses a running recording on a transient focus loss and leaves
 * it running on a loss that allows ducking. It also checks that on regaining focus the controller
 * resumes only a pause it made itself. A NoOpRecorder already started as "r1" is wrapped by the
 * controller, which requests focus through the Android gateway. The test then calls the listener
 * that the shadow AudioManager captured from that request.
 */
package com.norratra.app.recording

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import com.norratra.core.model.RecordState
import com.norratra.core.recorder.NoOpRecorder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Plain Application: the app's own start-up recovery must not race these files and rows.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RecorderAudioFocusControllerTest {
    @Test
    fun focusLossPausesAndGainResumesOnlyWhatTheLossPaused() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val recorder = NoOpRecorder().apply { start("r1") }
        val controller = RecorderAudioFocusController(recorder, AudioManagerFocusGateway(context))
        assertTrue(controller.request())
        val audioManager = shadowOf(context.getSystemService(AudioManager::class.java))
        val request = audioManager.lastAudioFocusRequest.audioFocusRequest
        // Feeds one focus change to the captured listener and runs whatever it posted to the main
        // looper before checking the recorder state, so each assertion sees the change fully
        // handled.
        fun focus(change: Int, expected: RecordState) {
            request.onAudioFocusChangeListener!!.onAudioFocusChange(change)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected, recorder.state.value)
        }

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, RecordState.Recording)
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, RecordState.Paused)
        assertTrue(controller.state.value.pausedByFocus)
        focus(AudioManager.AUDIOFOCUS_GAIN, RecordState.Recording)
        // Resuming clears the controller state back to its default, so pausedByFocus is false
        // again.
        assertEquals(AudioFocusState(), controller.state.value)
        // A manual pause was not made by the controller, so the next gain must leave the recorder
        // Paused.
        recorder.pause()
        focus(AudioManager.AUDIOFOCUS_GAIN, RecordState.Paused)

        controller.abandon()
        // Abandoning must hand back the very request object that was granted.
        assertSame(request, audioManager.lastAbandonedAudioFocusRequest)
    }
}
