package com.norratra.app

import android.app.Application
import com.norratra.app.recording.StartupRecoveryUseCase
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hilt's root. On launch it finishes recordings that a killed process left in Recording state.
 */
@HiltAndroidApp(Application::class)
class MeetingScribeApplication : Hilt_MeetingScribeApplication() {
    @Inject
    lateinit var startupRecovery: StartupRecoveryUseCase

    override fun onCreate() {
        super.onCreate()
        CoroutineScope(SupervisorJob()).launch {
            runCatching { startupRecovery.recoverInterruptedRecordings() }
        }
    }
}
