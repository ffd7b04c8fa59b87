package com.norratra.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt's root. Startup recovery runs from HomeViewModel, which the start screen creates.
 */
@HiltAndroidApp(Application::class)
class MeetingScribeApplication : Hilt_MeetingScribeApplication()
