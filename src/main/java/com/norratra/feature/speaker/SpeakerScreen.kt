/*
 * Draws the speaker panel from SpeakerViewModel's uiState and sends every user action back to it
 * through selectSpeaker, renameSpeaker or mergeSpeaker. The screen keeps no copy of speaker data.
 * After an action it redraws from the next state the view model emits, and the only local state is
 * the text being typed into the rename field. speakerLabel and speakerColor turn a participant
 * into its shown name and dot color. Visible labels are Chinese, and test tags carry speaker ids
 * so tests can find each row and button.
 */
package com.norratra.feature.speaker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.norratra.app.ui.theme.SpeakerColors

/**
 * Speakers of one recording: participants with line counts; the selected one shows its
 * representative lines and can be renamed or merged into another speaker.
 */
@Composable
fun SpeakerSection(viewModel: SpeakerViewModel, modifier: Modifier = Modifier) {
    // Collecting as state recomposes the panel on every new state the view model emits.
    val state by viewModel.uiState.collectAsState()
    val colors = MaterialTheme.colorScheme
    // Null when no id is selected or the selected id matches no current participant; then the
    // whole detail block below is hidden.
    val selected = state.participants.firstOrNull { it.speakerId == state.selectedSpeakerId }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("说话人", style = MaterialTheme.typography.titleMedium)
        state.errorMessage?.let {
            Text(it, color = colors.error, modifier = Modifier.testTag("speaker_error"))
        }
        // The placeholder appears only for an empty list; errors above it show regardless.
        if (state.participants.isEmpty()) Text("暂无说话人", color = colors.onSurfaceVariant)
        state.participants.forEach { p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (p.speakerId == selected?.speakerId) colors.primaryContainer else Color.Transparent)
                    .clickable { viewModel.selectSpeaker(p.speakerId) }
                    .testTag("speaker_${p.speakerId}")
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot color wraps the participant's colorIndex, so any index maps to a palette
                // entry.
                Box(Modifier.size(12.dp).background(speakerColor(p.colorIndex), CircleShape))
                Text(speakerLabel(p), Modifier.weight(1f).padding(start = 8.dp))
                Text("${p.lineCount} 句", color = colors.onSurfaceVariant)
            }
        }
        if (selected != null) {
            // Keying on speaker id and custom name resets the field when the selection switches or
            // the stored name changes, yet keeps typed text across other recompositions.
            var name by remember(selected.speakerId, selected.customName) {
                // A speaker without a custom name starts with an empty field, not the default
                // label.
                mutableStateOf(selected.customName ?: "")
            }
            Text("代表性发言", style = MaterialTheme.typography.labelLarge)
            // The representative lines come from the state as given; this screen picks none
            // itself.
            if (state.selectedRepresentativeLines.isEmpty()) Text("暂无发言", color = colors.onSurfaceVariant)
            state.selectedRepresentativeLines.forEach { line ->
                Text("“${line.text}”", modifier = Modifier.testTag("speaker_line_${line.id}"))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("新名称") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("speaker_name_field"),
                )
                // The field text goes to renameSpeaker exactly as typed, including an empty
                // string.
                Button(
                    onClick = { viewModel.renameSpeaker(selected.speakerId, name) },
                    modifier = Modifier.padding(start = 8.dp).testTag("speaker_rename"),
                ) { Text("改名") }
            }
            // The selected speaker is left out, so a speaker cannot be merged into itself; with
            // one participant the merge row is not shown.
            val others = state.participants.filter { it.speakerId != selected.speakerId }
            if (others.isNotEmpty()) {
                Text("合并到：", style = MaterialTheme.typography.labelLarge)
                // Horizontal scrolling keeps many merge targets from squeezing into the row width.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The selected speaker is the first argument and the target the second, so
                    // e.g. selecting 2 and tapping 1 calls mergeSpeaker(2, 1).
                    others.forEach { target ->
                        OutlinedButton(
                            onClick = { viewModel.mergeSpeaker(selected.speakerId, target.speakerId) },
                            modifier = Modifier.testTag("speaker_merge_${target.speakerId}"),
                        ) { Text(speakerLabel(target)) }
                    }
                }
            }
        }
    }
}

/** The custom name, or a Chinese default such as "说话人 2". */
fun speakerLabel(p: SpeakerParticipant): String = p.customName ?: "说话人 ${p.speakerId}"

/** Wraps any index (negative too) into SpeakerColors. */
fun speakerColor(index: Int): Color = SpeakerColors[index.mod(SpeakerColors.size)]
