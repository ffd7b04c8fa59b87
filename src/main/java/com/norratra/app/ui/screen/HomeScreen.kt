/*
 * Start screen listing recordings from HomeViewModel's filtered flow, with a search field and a
 * button to begin a new recording. The button checks RECORD_AUDIO first and either starts at once
 * or asks for it through an activity-result launcher. A refusal sets a flag that shows an error
 * line until the next start clears it. Starting asks the view model for a fresh recording id and
 * hands it to onStartRecording, while tapping a row passes that recording's id to onOpenMeeting.
 * The date and status formatters at the end are also used by the detail screen.
 */
package com.norratra.app.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.norratra.core.model.TranscriptionStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreen(
    onStartRecording: (String) -> Unit,
    onOpenMeeting: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val recordings by viewModel.filtered.collectAsState()
    // Kept in saved state for the field's display only; the filter gets the text solely through
    // setQuery in onValueChange.
    var query by rememberSaveable { mutableStateOf("") }
    var denied by rememberSaveable { mutableStateOf(false) }
    // Shared by the direct path and the permission callback: on every call it clears an earlier
    // denial and asks the view model for a new id.
    val start = { denied = false; onStartRecording(viewModel.newRecordingId()) }
    // Granted runs start(); refused only sets denied, so the error line shows until a later start
    // clears it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else { denied = true }
    }

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("录音", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                Button(
                    onClick = {
                        val mic = Manifest.permission.RECORD_AUDIO
                        if (ContextCompat.checkSelfPermission(context, mic) == PackageManager.PERMISSION_GRANTED) start()
                        else permission.launch(mic)
                    },
                    modifier = Modifier.testTag("home_new_recording"),
                ) { Text("新录音") }
            }
            if (denied) {
                Text("需要麦克风权限才能录音", color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("home_permission_denied"))
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; viewModel.setQuery(it) },
                label = { Text("搜索标题或转写内容") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("home_search"),
            )
            // The empty message depends on the query: a blank query means there are no recordings
            // at all, otherwise nothing matched.
            if (recordings.isEmpty()) {
                Text(
                    if (query.isBlank()) "暂无录音" else "没有匹配的录音",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("home_empty"),
                )
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("home_list")) {
                // Rows are keyed by position only, because items gets no key.
                items(recordings) { recording ->
                    ListItem(
                        headlineContent = { Text(recording.title) },
                        supportingContent = {
                            Text("${dateText(recording.createdAt)} · ${clockText(recording.durationMs)}")
                        },
                        trailingContent = { Text(statusLabel(recording.status)) },
                        modifier = Modifier
                            .clickable { onOpenMeeting(recording.id) }
                            .testTag("home_recording_${recording.id}"),
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Builds a new formatter on each call, using the default locale and the device's time zone; for
 * example, 0 ms reads 1970-01-01 00:00 on a device set to UTC.
 */
internal fun dateText(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * A when expression with no else, so a new status value will not compile until it gets a label
 * here.
 */
internal fun statusLabel(status: TranscriptionStatus): String = when (status) {
    TranscriptionStatus.Recording -> "录音中"
    TranscriptionStatus.PendingUpload -> "等待上传"
    TranscriptionStatus.Transcribing -> "转写中"
    TranscriptionStatus.Done -> "已完成"
    TranscriptionStatus.Failed -> "转写失败"
}
