/*
 * Closed set of events that AsrWebSocketProtocol decodes from server frames; Unknown covers any
 * frame whose header event is not recognized.
 */
package com.norratra.core.asr

sealed interface AsrServerEvent {
    data object TaskStarted : AsrServerEvent
    data class ResultGenerated(
        val text: String,
        val isFinal: Boolean,
        val beginMs: Long,
        val endMs: Long
    ) : AsrServerEvent

    data object TaskFinished : AsrServerEvent
    data class TaskFailed(val message: String, val code: String?) : AsrServerEvent
    data object Unknown : AsrServerEvent
}
