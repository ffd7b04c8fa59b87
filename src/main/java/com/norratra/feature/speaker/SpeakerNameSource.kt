/*
 * Supplies stored speaker names per recording as a flow of id-to-name maps.
 */
package com.norratra.feature.speaker

import kotlinx.coroutines.flow.Flow

interface SpeakerNameSource {
    fun observeNames(recordingId: String): Flow<Map<Int, String>>
}
