/*
 * Live recording screen drawn entirely from RecordingViewModel.uiState: status, elapsed clock,
 * input level, messages, markers and the growing transcript. Its buttons call straight into the
 * view model for pause, marking, discard and finish. Every button is disabled while isFinishing is
 * true, and pause is also disabled during a focus pause. Finish and Back both go through
 * finish(onSessionSaved), while discard goes through cancel(onDiscard). The clockText formatter at
 * the end is shared with the home and detail screens.
 */
package com.norratra.app.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

@Composable
fun RecordingScreen(
    onSessionSaved: (String) -> Unit,
    onDiscard: () -> Unit,
    viewModel: RecordingViewModel,
) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // Keeps the newest line in view as lines arrive.
    LaunchedEffect(state.lines.size) {
        // Keyed on the line count, so it scrolls only when a line is added; a partial line whose
        // text changes in place does not trigger it.
        if (state.lines.isNotEmpty()) listState.animateScrollToItem(state.lines.size - 1)
    }
    val colors = MaterialTheme.colorScheme
    // Back saves like Finish (a second press while saving does nothing): popping the screen alone
    // would leave the shared recorder capturing with no way to stop it.
    BackHandler { viewModel.finish(onSessionSaved) }

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                when {
                    // Finishing takes priority over paused, so a paused recording that is being
                    // saved shows the saving text.
                    state.isFinishing -> "正在保存…"
                    state.isPaused -> "已暂停"
                    else -> "录音中"
                },
                color = colors.onSurfaceVariant,
                modifier = Modifier.testTag("recording_status"),
            )
            Text(
                clockText(state.elapsedMs),
                style = MaterialTheme.typography.displayMedium,
                modifier = Modifier.testTag("recording_elapsed"),
            )
            // Amplitude is divided by 32767 and clamped: 16384 gives about 0.5, and anything at or
            // above 32767 fills the bar.
            LinearProgressIndicator(
                progress = { (state.amplitude / 32767f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().testTag("recording_level"),
            )
            // Up to three message lines can show at once, each only while its field is non-null:
            // ASR errors in the error colour, and focus pauses and marker feedback in the muted
            // colour.
            state.asrMessage?.let {
                Text(it, color = colors.error, modifier = Modifier.testTag("recording_error"))
            }
            state.focusPauseMessage?.let {
                Text(it, color = colors.onSurfaceVariant, modifier = Modifier.testTag("recording_focus_message"))
            }
            state.markerFeedback?.let {
                Text(it, color = colors.onSurfaceVariant, modifier = Modifier.testTag("recording_marker_feedback"))
            }
            // Markers are millisecond offsets shown as clock times; for example, 65000 and 3725000
            // give 01:05 and 01:02:05.
            if (state.markers.isNotEmpty()) {
                Text(
                    "标记：" + state.markers.joinToString("、") { clockText(it) },
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("recording_markers"),
                )
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().testTag("recording_lines"),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The placeholder is an extra item present only while there are no lines, so it
                // never mixes with real ones.
                if (state.lines.isEmpty()) item { Text("等待语音…", color = colors.onSurfaceVariant) }
                items(state.lines) { line ->
                    // A partial (not yet final) line is grey and italic.
                    Text(
                        line.text,
                        color = if (line.isFinal) colors.onSurface else colors.onSurfaceVariant,
                        fontStyle = if (line.isFinal) FontStyle.Normal else FontStyle.Italic,
                        modifier = Modifier.testTag(if (line.isFinal) "recording_line_final" else "recording_line_partial"),
                    )
                }
            }
            val busy = state.isFinishing
            val wide = Modifier.fillMaxWidth()
            Row(wide, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while isPausedByFocus is set, so a focus pause cannot be undone from
                // here; its label still follows isPaused.
                OutlinedButton(
                    onClick = viewModel::togglePause,
                    enabled = !busy && !state.isPausedByFocus,
                    modifier = Modifier.weight(1f).testTag("recording_pause"),
                ) { Text(if (state.isPaused) "继续" else "暂停") }
                OutlinedButton(
                    onClick = viewModel::markImportant,
                    enabled = !busy,
                    modifier = Modifier.weight(1f).testTag("recording_mark"),
                ) { Text("标记") }
            }
            Row(wide, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Discard and Finish both hand their navigation callback to the view model, so
                // navigation runs from there and not directly from the click.
                OutlinedButton(
                    onClick = { viewModel.cancel(onDiscard) },
                    enabled = !busy,
                    modifier = Modifier.weight(1f).testTag("recording_discard"),
                ) { Text("放弃") }
                Button(
                    onClick = { viewModel.finish(onSessionSaved) },
                    enabled = !busy,
                    modifier = Modifier.weight(1f).testTag("recording_finish"),
                ) { Text(if (busy) "保存中…" else "完成") }
            }
        }
    }
}

/** mm:ss, or HH:mm:ss from one hour on. */
internal fun clockText(ms: Long): String {
    // Negative values clamp to zero and integer division drops the milliseconds: 59999 gives
    // 00:59, 3599999 gives 59:59 and 3600000 gives 01:00:00. There is no day field, so 90000000
    // gives 25:00:00.
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}
