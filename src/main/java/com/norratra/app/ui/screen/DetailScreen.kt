/*
 * Detail page for one recording that lays everything out in one LazyColumn. It collects the
 * recording, player state, transcript lines and markers from DetailViewModel, plus speaker names
 * from a SpeakerViewModel built by DetailViewModel's factory. Taps on lines and markers seek the
 * player, and the title field renames through the view model. Deletion runs only after a
 * confirmation dialog. All displayed data comes from the view models' flows; the composable itself
 * keeps only the edited title and the dialog flag.
 */
package com.norratra.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel as composeViewModel
import com.norratra.feature.speaker.SpeakerSection
import com.norratra.feature.speaker.SpeakerViewModel
import com.norratra.feature.speaker.speakerColor
import com.norratra.feature.speaker.speakerLabel

/**
 * The view model loads the recording from the navigation argument "id" (SavedStateHandle), so
 * sessionId is not needed to load; it is the same id.
 */
@Composable
fun DetailScreen(
    sessionId: String,
    onBack: () -> Unit = {},
    viewModel: DetailViewModel = hiltViewModel(),
) {
    val recording by viewModel.recording.collectAsState()
    val player by viewModel.playerState.collectAsState()
    val lines by viewModel.lines.collectAsState()
    val markers by viewModel.markers.collectAsState()
    // Keyed by sessionId, so each recording gets its own SpeakerViewModel in the store; the
    // factory is remembered per DetailViewModel, so recomposition does not build a new one.
    val speakerVm: SpeakerViewModel = composeViewModel(
        key = "speakers_$sessionId",
        factory = remember(viewModel) { viewModel.speakerViewModelFactory() },
    )
    val speakers by speakerVm.uiState.collectAsState()
    // Lookup from speakerId to participant for the transcript rows; if two participants share an
    // id, associateBy keeps the last.
    val participants = speakers.participants.associateBy { it.speakerId }
    // Keyed on the loaded title: while it is null the field starts empty, and whenever the title
    // changes, on first load or after a rename, the local edit is replaced by it.
    var title by remember(recording?.title) { mutableStateOf(recording?.title.orEmpty()) }
    var confirmDelete by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val section = MaterialTheme.typography.titleMedium

    Scaffold { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("detail_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        recording?.title ?: "加载中…",
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.testTag("detail_title"),
                    )
                    // The date, length and status line appears only once the recording has loaded.
                    recording?.let {
                        Text(
                            "${dateText(it.createdAt)} · ${clockText(it.durationMs)} · ${statusLabel(it.status)}",
                            color = colors.onSurfaceVariant,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = title,
                            onValueChange = { title = it },
                            label = { Text("标题") },
                            singleLine = true,
                            modifier = Modifier.weight(1f).testTag("detail_title_field"),
                        )
                        // Save needs a non-blank title that still differs from the stored one
                        // after trimming. With a stored title of "Weekly", typing "Weekly " leaves
                        // the button disabled, and before the recording loads any non-blank text
                        // enables it.
                        Button(
                            onClick = { viewModel.renameTitle(title) },
                            enabled = title.isNotBlank() && title.trim() != recording?.title,
                            modifier = Modifier.padding(start = 8.dp).testTag("detail_title_save"),
                        ) { Text("保存") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            onClick = viewModel::togglePlayback,
                            enabled = player.canPlay,
                            modifier = Modifier.testTag("detail_play"),
                        ) { Text(if (player.isPlaying) "暂停" else "播放") }
                        // When playback is unavailable, the button is disabled and a note says the
                        // audio cannot be played.
                        if (!player.canPlay) {
                            Text("音频不可用", color = colors.onSurfaceVariant, modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                    Text("转写", style = section)
                    if (lines.isEmpty()) Text("暂无转写内容", color = colors.onSurfaceVariant)
                }
            }
            // A row is highlighted when its index equals player.highlightedLineIndex, so that
            // index must count positions in this same lines list.
            itemsIndexed(lines) { index, line ->
                val speaker = participants[line.speakerId]
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (index == player.highlightedLineIndex) colors.primaryContainer else Color.Transparent)
                        .clickable { viewModel.seekToLine(line) }
                        .testTag("detail_line_$index")
                        .padding(8.dp),
                ) {
                    // Without a participant for the speakerId, the label falls back to a generic
                    // speaker name with the raw id, and the colour uses the id itself as the
                    // colour index.
                    Text(
                        "${speaker?.let(::speakerLabel) ?: "说话人 ${line.speakerId}"} · ${clockText(line.startMs)}",
                        color = speakerColor(speaker?.colorIndex ?: line.speakerId),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(line.text)
                }
            }
            item { Text("标记", style = section, modifier = Modifier.padding(top = 8.dp)) }
            if (markers.isEmpty()) item { Text("暂无标记", color = colors.onSurfaceVariant) }
            // A marker with no label shows a fixed placeholder label; tapping the row seeks to the
            // marker's timestamp.
            itemsIndexed(markers) { index, marker ->
                Text(
                    "${clockText(marker.timestampMs)}  ${marker.label ?: "已标记"}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.seekToMarker(marker) }
                        .testTag("detail_marker_$index")
                        .padding(8.dp),
                )
            }
            // Gets the same speakerVm instance that the labels above read, so both work from one
            // uiState.
            item { SpeakerSection(speakerVm, Modifier.padding(top = 8.dp)) }
            item {
                OutlinedButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.padding(top = 8.dp).testTag("detail_delete"),
                ) { Text("删除录音") }
            }
        }
    }

    // Confirm clears the flag first, then passes onBack to deleteRecording; callers that keep the
    // default onBack supply a lambda that does nothing.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除录音") },
            text = { Text("删除后无法恢复，确定删除吗？") },
            confirmButton = {
                TextButton(
                    onClick = { confirmDelete = false; viewModel.deleteRecording(onBack) },
                    modifier = Modifier.testTag("detail_delete_confirm"),
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
        )
    }
}
