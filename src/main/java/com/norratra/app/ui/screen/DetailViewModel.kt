/*
 * Backs a recording's detail screen: it reads the recording id from saved state and exposes the
 * recording, its transcript lines, highlights and markers as state flows. Each time a recording is
 * published and no player exists yet, a player is built from its audio path. Transport calls such
 * as toggle and seek update playerState and start a half-second poll of the highlighted line. A
 * rename shows its title at once through titleOverride, and publishRecording keeps that title over
 * stale repository rows until a stored row carries it. A version counter and a mutex let only the
 * latest rename publish its outcome.
 */
package com.norratra.app.ui.screen

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norratra.core.data.db.RecordingDao
import com.norratra.core.model.Highlight
import com.norratra.core.model.Marker
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.TranscriptLine
import com.norratra.feature.player.AudioTextPlayerController
import com.norratra.feature.speaker.SpeakerViewModelFactory
import com.norratra.feature.speaker.preferFinalVersion
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The primary constructor takes the player factory as a parameter, so any controller builder can
 * be supplied here.
 */
class DetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val repository: RecordingRepository,
    private val recordingDao: RecordingDao,
    private val context: Context,
    private val playerControllerFactory: (Context, List<TranscriptLine>) -> AudioTextPlayerController,
) : ViewModel() {
    /**
     * Hilt uses this constructor, and it fills the factory with a media3-backed controller.
     */
    @Inject constructor(
        savedStateHandle: SavedStateHandle,
        repository: RecordingRepository,
        recordingDao: RecordingDao,
        @ApplicationContext context: Context,
    ) : this(
        savedStateHandle = savedStateHandle,
        repository = repository,
        recordingDao = recordingDao,
        context = context,
        playerControllerFactory = { factoryContext, lines ->
            AudioTextPlayerController.media3(factoryContext, lines)
        },
    )

    /**
     * checkNotNull throws IllegalStateException when saved state has no "id", so the ViewModel
     * cannot exist without one.
     */
    internal val recordingId: String = checkNotNull(savedStateHandle["id"])

    private val mutableRecording = MutableStateFlow<Recording?>(null)
    private val mutablePlayerState = MutableStateFlow(DetailPlayerState())
    private val titleRenameMutex = Mutex()

    val recording: StateFlow<Recording?> = mutableRecording.asStateFlow()
    val playerState: StateFlow<DetailPlayerState> = mutablePlayerState.asStateFlow()
    /**
     * WhileSubscribed(5_000L) would stop the upstream 5 s after its last collector leaves, but the
     * collector started in init keeps it running for the ViewModel's whole life.
     */
    val lines: StateFlow<List<TranscriptLine>> = repository.observeLines(recordingId)
        .map(::preferFinalVersion)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())
    /**
     * Rows are mapped field by field into Highlight models. Eagerly starts collecting at
     * construction, with or without observers.
     */
    val highlights: StateFlow<List<Highlight>> = recordingDao.observeHighlights(recordingId)
        .map { rows -> rows.map { row -> Highlight(row.id, row.recordingId, row.atMs, row.note) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val markers: StateFlow<List<Marker>> = repository.markers(recordingId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * This stays null until loadPlayer succeeds, and every transport call returns early while it
     * is null.
     */
    private var playerController: AudioTextPlayerController? = null
    private var playerPollJob: Job? = null
    /**
     * This holds the optimistic title until a loaded recording carries it. titleRenameVersion
     * counts renames so that stale coroutines can tell they were superseded.
     */
    private var titleOverride: String? = null
    private var titleRenameVersion = 0L

    init {
        // This one-shot read gives a first value before the observed list emits.
        viewModelScope.launch { publishRecording(repository.get(recordingId)) }
        viewModelScope.launch {
            repository.observeRecordings().collect { rows ->
                publishRecording(rows.firstOrNull { it.id == recordingId } ?: repository.get(recordingId))
            }
        }
        viewModelScope.launch {
            // loadPlayer hands the controller lines.value, which may still be empty, so later
            // transcript changes are pushed here.
            lines.collect { loadedLines -> playerController?.setTranscriptLines(loadedLines) }
        }
    }

    fun speakerViewModelFactory(): SpeakerViewModelFactory =
        SpeakerViewModelFactory(recordingId, repository, recordingDao)

    fun togglePlayback() {
        val controller = playerController ?: return
        // The decision uses the state flag, not a query of the controller.
        if (mutablePlayerState.value.isPlaying) {
            controller.pause()
            mutablePlayerState.value = mutablePlayerState.value.copy(isPlaying = false)
        } else {
            controller.play()
            mutablePlayerState.value = mutablePlayerState.value.copy(isPlaying = true)
            // Polling starts only on play. Pausing leaves the poll loop running.
            ensurePlayerPolling()
        }
    }

    fun seekToLine(line: TranscriptLine) {
        val controller = playerController ?: return
        controller.seekToLine(line)
        controller.play()
        mutablePlayerState.value = mutablePlayerState.value.copy(isPlaying = true)
        ensurePlayerPolling()
    }

    fun seekToMarker(marker: Marker) {
        seekToMs(marker.timestampMs)
    }

    fun seekToMs(positionMs: Long) {
        val controller = playerController ?: return
        controller.seekTo(positionMs)
        controller.play()
        mutablePlayerState.value = mutablePlayerState.value.copy(isPlaying = true)
        ensurePlayerPolling()
    }

    fun renameTitle(input: String) {
        val title = input.trim()
        if (title.isBlank()) return

        // Example: rename A gets version 1 and rename B gets version 2. A's coroutine then sees 1
        // != 2 inside the lock and returns without writing.
        titleRenameVersion += 1
        val version = titleRenameVersion
        titleOverride = title
        mutableRecording.value = mutableRecording.value?.copy(title = title)

        viewModelScope.launch {
            titleRenameMutex.withLock {
                // A newer rename supersedes this one.
                if (version != titleRenameVersion) return@withLock
                val result = runCatching {
                    repository.setTitle(recordingId, title)
                    // If the stored row cannot be read back, the current value with the new title
                    // is used instead.
                    repository.get(recordingId) ?: mutableRecording.value?.copy(title = title)
                }
                // This check runs again because setTitle suspends, and a newer rename may have
                // arrived in the meantime.
                if (version != titleRenameVersion) return@withLock
                result.onSuccess { saved ->
                    publishRecording(saved)
                }.onFailure {
                    // Dropping the override lets the republished row show the stored title instead
                    // of the failed one.
                    titleOverride = null
                    publishRecording(repository.get(recordingId))
                }
            }
        }
    }

    fun deleteRecording(onDeleted: () -> Unit) {
        viewModelScope.launch {
            // onDeleted runs only once the delete succeeded; a failed one keeps the screen. The
            // audio and its segments manifest go too, or startup recovery would bring it back.
            runCatching {
                repository.delete(recordingId)
                // This matches every file named with the id followed by a dot, whatever its
                // extension. listFiles returns null when the directory is missing, and the safe
                // call then skips deletion.
                File(context.filesDir, "recordings").listFiles { file -> file.name.startsWith("$recordingId.") }?.forEach(File::delete)
            }.onSuccess { onDeleted() }
        }
    }

    /**
     * The poll is cancelled before the controller is released.
     */
    override fun onCleared() {
        playerPollJob?.cancel()
        playerController?.release()
        super.onCleared()
    }

    /**
     * This path does not go through normal ViewModel clearing, so it cancels viewModelScope itself
     * to stop the collectors and the poll.
     */
    internal fun clearForTest() {
        playerPollJob?.cancel()
        playerController?.release()
        viewModelScope.cancel()
    }

    private fun loadPlayer(audioPath: String) {
        val audioFile = File(audioPath)
        // With no file, playerController stays null and canPlay stays false, so the next publish
        // tries again.
        if (!audioFile.isFile) return
        val controller = playerControllerFactory(context, lines.value)
        // A failed load releases the controller and discards it. The next publish retries with a
        // fresh one.
        val result = runCatching { controller.loadLocalM4a(audioFile) }
        if (result.isSuccess) {
            playerController = controller
            mutablePlayerState.value = mutablePlayerState.value.copy(canPlay = true)
        } else {
            controller.release()
        }
    }

    private fun publishRecording(loaded: Recording?) {
        val override = titleOverride
        // Example: with override "Notes", a loaded title "Old" is shown as "Notes". A loaded title
        // "Notes" clears the override and is shown as is.
        val visible = when {
            loaded == null -> null
            override == null -> loaded
            loaded.title != override -> loaded.copy(title = override)
            else -> {
                titleOverride = null
                loaded
            }
        }
        mutableRecording.value = visible
        // This guard means at most one successful controller is ever kept.
        if (playerController == null) {
            visible?.audioPath?.let(::loadPlayer)
        }
    }

    private fun ensurePlayerPolling() {
        // The isActive check keeps repeated play or seek calls from starting parallel loops.
        if (playerPollJob?.isActive == true) return
        playerPollJob = viewModelScope.launch {
            while (true) {
                // The highlighted index lags playback by up to 500 ms, and it becomes null
                // whenever no controller exists.
                delay(500)
                mutablePlayerState.value = mutablePlayerState.value.copy(
                    highlightedLineIndex = playerController?.currentHighlightedLineIndex(),
                )
            }
        }
    }
}
