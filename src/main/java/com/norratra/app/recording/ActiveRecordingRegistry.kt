package com.norratra.app.recording

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Ids of recordings still being captured in this process, so startup recovery leaves them alone.
 * Thread-safe; must be one shared instance.
 */
@Singleton
class ActiveRecordingRegistry @Inject constructor() {
    private val activeIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun markActive(recordingId: String) {
        activeIds += recordingId
    }

    fun clearActive(recordingId: String) {
        activeIds -= recordingId
    }

    fun isActive(recordingId: String): Boolean = recordingId in activeIds
}
