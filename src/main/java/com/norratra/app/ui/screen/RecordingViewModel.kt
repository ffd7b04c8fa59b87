/*
 * Runs one live recording session: on creation it registers the session as active, saves a
 * placeholder recording row, takes audio focus, starts the recorder and a foreground service, and
 * connects the recorder to the realtime transcriber. Separate coroutines collect PCM chunks,
 * finished segments, amplitude, transcriber lines and focus changes, and each one folds its
 * results into a single UI state flow. Elapsed time is an accumulated total plus the span since
 * the last resume, and pause, focus loss, markers, the one-second ticker and finish all share it.
 * The session ends through finish, which hands the final lines to the finalizer, or through
 * cancel, which deletes the row; either way focus is released, the ticker stops and the service is
 * stopped.
 */
package com.norratra.app.ui.screen

import android.content.Context
import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norratra.app.recording.ActiveRecordingRegistry
import com.norratra.app.recording.AudioFocusController
import com.norratra.app.recording.RecordingSessionFinalizer
import com.norratra.app.recording.RecordingSessionSnapshot
import com.norratra.app.recording.defaultRecordingTitle
import com.norratra.app.service.RecordingService
import com.norratra.core.model.Marker
import com.norratra.core.model.RealtimeTranscriber
import com.norratra.core.model.Recorder
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.TranscriptionStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/**
 * The primary constructor takes the time source explicitly, so the elapsed-time arithmetic can run
 * on a supplied clock; the injected constructor below fixes it to System.currentTimeMillis.
 */
class RecordingViewModel(
    savedStateHandle: SavedStateHandle,
    private val recorder: Recorder,
    private val transcriber: RealtimeTranscriber,
    private val repository: RecordingRepository,
    private val finalizer: RecordingSessionFinalizer,
    private val audioFocusController: AudioFocusController,
    private val context: Context,
    private val clock: () -> Long,
    private val activeRecordingRegistry: ActiveRecordingRegistry = ActiveRecordingRegistry(),
) : ViewModel() {
    /**
     * The registry is injected here, so the shared instance is used instead of the default fresh
     * one.
     */
    @Inject
    constructor(
        savedStateHandle: SavedStateHandle,
        recorder: Recorder,
        transcriber: RealtimeTranscriber,
        repository: RecordingRepository,
        finalizer: RecordingSessionFinalizer,
        audioFocusController: AudioFocusController,
        activeRecordingRegistry: ActiveRecordingRegistry,
        @ApplicationContext context: Context,
    ) : this(
        savedStateHandle = savedStateHandle,
        recorder = recorder,
        transcriber = transcriber,
        repository = repository,
        finalizer = finalizer,
        audioFocusController = audioFocusController,
        context = context,
        clock = System::currentTimeMillis,
        activeRecordingRegistry = activeRecordingRegistry,
    )

    /**
     * The navigation argument "id" must be present, or checkNotNull throws and construction fails.
     */
    private val recordingId: String = checkNotNull(savedStateHandle["id"])
    private val _uiState = MutableStateFlow(RecordingUiState(id = recordingId))
    /**
     * Read once at construction and reused for the title, the row's createdAt and the finish
     * snapshot.
     */
    private val startedAt = clock()
    /**
     * activeStartedAt is the clock value at the latest resume, and accumulatedElapsedMs is the
     * running time before it. For example, run 5 s and pause to get 5000; resume at 20000, and at
     * 23000 the elapsed time is 5000 + 3000 = 8000.
     */
    private var activeStartedAt = startedAt
    private var accumulatedElapsedMs = 0L
    private var timerJob: Job? = null

    val uiState: StateFlow<RecordingUiState> = _uiState.asStateFlow()

    /**
     * Initializers run in declaration order, so timerJob is already null when start() assigns it.
     * A field declared after this block would be initialized after start() and could overwrite
     * what start() set.
     */
    init {
        start()
    }

    /**
     * Ignored while focus holds the pause, so the user cannot resume until focus returns.
     */
    fun togglePause() {
        viewModelScope.launch {
            if (_uiState.value.isPausedByFocus) return@launch
            if (_uiState.value.isPaused) {
                recorder.resume()
                activeStartedAt = clock()
                _uiState.update { it.copy(isPaused = false, isPausedByFocus = false, focusPauseMessage = null) }
            } else {
                recorder.pause()
                // Computed before isPaused becomes true; otherwise currentElapsedMs would return
                // the old total and drop the last running span.
                val elapsedMs = currentElapsedMs()
                accumulatedElapsedMs = elapsedMs
                _uiState.update { it.copy(isPaused = true, isPausedByFocus = false, focusPauseMessage = null, elapsedMs = elapsedMs) }
            }
        }
    }

    /**
     * The isFinishing check and the update have no suspension between them, so a second tap while
     * the first is still running returns at once.
     */
    fun finish(onDone: (String) -> Unit) {
        viewModelScope.launch {
            if (_uiState.value.isFinishing) return@launch
            _uiState.update { it.copy(isFinishing = true) }
            var recorderStopped = false
            try {
                val durationMs = currentElapsedMs()
                // recorderStopped lets the finally block clear the registry only after the
                // recorder really stopped, so a failed stop leaves the session marked active.
                recorder.stop()
                recorderStopped = true
                // Transcriber failures are swallowed so they cannot block saving the audio.
                runCatching { transcriber.finish() }
                // When task-finished came before finish() started waiting, the collector's update
                // for the last lines is still queued on this thread: let it run before they are read.
                yield()
                // Stopping the ticker before writing the final duration keeps a later tick from
                // overwriting it.
                timerJob?.cancel()
                _uiState.update { it.copy(elapsedMs = durationMs) }
                // Any trailing "partial" line is passed on too, with isFinal false.
                val finalLines = _uiState.value.lines.map {
                    RealtimeTranscriber.DraftLine(it.text, it.isFinal, it.startMs, it.endMs)
                }
                finalizer.complete(
                    RecordingSessionSnapshot(
                        recordingId = recordingId,
                        title = defaultRecordingTitle(startedAt),
                        startedAt = startedAt,
                        durationMs = durationMs,
                        fallbackAudioPath = outputPath(recordingId),
                        draftLines = finalLines,
                    )
                )
                // Reached only if complete returned normally; on any throw the user sees the
                // message and can retry, because isFinishing is reset.
                onDone(recordingId)
            } catch (throwable: Throwable) {
                _uiState.update {
                    it.copy(
                        isFinishing = false,
                        asrMessage = throwable.message ?: "结束录音失败",
                    )
                }
            } finally {
                // The finally block runs on success and failure alike, so focus, the ticker and
                // the service are released even when finishing fails.
                if (recorderStopped) {
                    activeRecordingRegistry.clearActive(recordingId)
                }
                audioFocusController.abandon()
                timerJob?.cancel()
                stopRecordingService()
            }
        }
    }

    /**
     * Uses the frozen time while paused. The marker is stored before the state update, so a failed
     * insert adds nothing to the UI, and elapsedMs is also set so the shown clock matches the
     * marker.
     */
    fun markImportant() {
        viewModelScope.launch {
            val elapsedMs = currentElapsedMs()
            repository.addMarker(
                Marker(
                    id = UUID.randomUUID().toString(),
                    recordingId = recordingId,
                    timestampMs = elapsedMs,
                    label = null,
                    createdAt = clock(),
                )
            )
            _uiState.update {
                it.copy(
                    markers = it.markers + elapsedMs,
                    markerFeedback = "已标记 ${clockText(elapsedMs)}",
                    elapsedMs = elapsedMs,
                )
            }
        }
    }

    fun markHighlight() = markImportant()

    /**
     * Unlike finish there is no re-entry guard. The recorder is cancelled first, and the registry
     * is cleared only if that succeeded.
     */
    fun cancel(onCanceled: () -> Unit) {
        viewModelScope.launch {
            var recorderCanceled = false
            try {
                recorder.cancel()
                recorderCanceled = true
                repository.delete(recordingId)
                runCatching { transcriber.finish() }
                onCanceled()
            } catch (throwable: Throwable) {
                _uiState.update { it.copy(asrMessage = throwable.message ?: "取消录音失败") }
            } finally {
                if (recorderCanceled) {
                    activeRecordingRegistry.clearActive(recordingId)
                }
                audioFocusController.abandon()
                timerJob?.cancel()
                stopRecordingService()
            }
        }
    }

    private fun start() {
        // Marked active synchronously, before any coroutine starts.
        activeRecordingRegistry.markActive(recordingId)
        viewModelScope.launch {
            // If the upsert, focus request, recorder start or service start throws, everything is
            // undone: the registry entry is cleared, the row is deleted (that failure is ignored),
            // focus is abandoned and the service is stopped.
            runCatching {
                repository.upsert(
                    Recording(
                        id = recordingId,
                        title = defaultRecordingTitle(startedAt),
                        createdAt = startedAt,
                        durationMs = 0,
                        audioPath = outputPath(recordingId),
                        status = TranscriptionStatus.Recording,
                        speakerCount = 0,
                    )
                )
                audioFocusController.request()
                recorder.start(recordingId)
                startRecordingService()
            }.onFailure { throwable ->
                activeRecordingRegistry.clearActive(recordingId)
                runCatching { repository.delete(recordingId) }
                audioFocusController.abandon()
                stopRecordingService()
                _uiState.update { it.copy(asrMessage = throwable.message ?: "启动录音失败") }
            }
        }
        // Focus loss freezes the elapsed time just as a manual pause does. Regaining focus resumes
        // only when this flag was set by focus, so a manual pause stays paused.
        viewModelScope.launch {
            audioFocusController.state.collect { audioFocusState ->
                if (audioFocusState.pausedByFocus) {
                    val elapsedMs = currentElapsedMs()
                    accumulatedElapsedMs = elapsedMs
                    _uiState.update {
                        it.copy(
                            isPaused = true,
                            isPausedByFocus = true,
                            focusPauseMessage = audioFocusState.message,
                            elapsedMs = elapsedMs,
                        )
                    }
                } else if (_uiState.value.isPausedByFocus) {
                    activeStartedAt = clock()
                    _uiState.update { it.copy(isPaused = false, isPausedByFocus = false, focusPauseMessage = null) }
                }
            }
        }
        // A timeout gets the generic text, while other failures show their own message.
        viewModelScope.launch {
            runCatching {
                // connect() keeps waiting while the transcriber retries an unreachable server, so
                // the wait is bounded here to tell the user; retries go on in the background.
                withTimeout(10_000) { transcriber.connect(recordingId) }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(asrMessage = throwable.takeUnless { e -> e is TimeoutCancellationException }?.message ?: "实时转写连接失败")
                }
            }
        }
        viewModelScope.launch {
            recorder.pcmChunks.collect { chunk ->
                transcriber.sendPcm(chunk)
            }
        }
        // The recordingId check keeps segments from any other session from being queued for
        // upload.
        viewModelScope.launch {
            recorder.completedSegments.collect { info ->
                if (info.recordingId == recordingId) {
                    finalizer.enqueueProgressiveUpload(info)
                }
            }
        }
        viewModelScope.launch {
            recorder.amplitude.collect { amplitude ->
                _uiState.update { it.copy(amplitude = amplitude) }
            }
        }
        viewModelScope.launch {
            // Final lines get random ids and accumulate, and the one partial line is always moved
            // to the end. For example, [A, partial "he"] plus partial "hel" gives [A, "hel"]; a
            // final "hello" then gives [A, "hello"].
            transcriber.lines.collect { line ->
                _uiState.update { current ->
                    // The single in-progress line uses the fixed id "partial" and is replaced on each update.
                    val draft = DraftLineUi(
                        id = if (line.isFinal) UUID.randomUUID().toString() else "partial",
                        text = line.text,
                        isFinal = line.isFinal,
                        startMs = line.startMs,
                        endMs = line.endMs,
                    )
                    val nextLines = current.lines.filterNot { it.id == "partial" } + draft
                    current.copy(lines = nextLines)
                }
            }
        }
        // Loops until cancelled by finish, cancel, onCleared or clearForTest.
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1_000)
                _uiState.update { it.copy(elapsedMs = currentElapsedMs()) }
            }
        }
    }

    /**
     * Releases focus and stops the ticker; the framework cancels viewModelScope, and with it every
     * collector.
     */
    override fun onCleared() {
        audioFocusController.abandon()
        timerJob?.cancel()
        super.onCleared()
    }

    private fun currentElapsedMs(): Long {
        // While paused the frozen total is returned. coerceAtLeast(0) keeps a clock that moved
        // backwards from giving a negative time.
        if (_uiState.value.isPaused) {
            return accumulatedElapsedMs.coerceAtLeast(0)
        }
        return (accumulatedElapsedMs + clock() - activeStartedAt).coerceAtLeast(0)
    }

    /**
     * filesDir/recordings/<id>.m4a is used for both the placeholder row and the finish snapshot.
     */
    private fun outputPath(recordingId: String): String = File(File(context.filesDir, "recordings"), "$recordingId.m4a").absolutePath

    private fun startRecordingService() {
        // A service started this way must call startForeground soon, or the platform stops the
        // app.
        context.startForegroundService(Intent(context, RecordingService::class.java))
    }

    private fun stopRecordingService() {
        context.stopService(Intent(context, RecordingService::class.java))
    }

    /**
     * Cancelling viewModelScope stops every collector and pending launch, but neither the recorder
     * nor the service is touched.
     */
    internal fun clearForTest() {
        activeRecordingRegistry.clearActive(recordingId)
        audioFocusController.abandon()
        timerJob?.cancel()
        viewModelScope.cancel()
    }
}
