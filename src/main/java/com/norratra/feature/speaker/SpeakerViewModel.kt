/*
 * Turns one recording's transcript into speaker-focused UI state by combining repository lines,
 * registry names, the selected speaker id and an error message into a SpeakerUiState that is
 * rebuilt on every emission. Renames and merges run as coroutines on modelScope, write to the
 * repository before the registry, and report failures through the error flow instead of throwing
 * to the caller. Renames of one speaker id are serialized by a per-speaker mutex, while merges
 * take no lock. Lines are reduced to Final versions, when any exist, before counting, sorting and
 * choosing representative lines.
 */
package com.norratra.feature.speaker

import androidx.lifecycle.ViewModel
import com.norratra.core.model.RecordingRepository
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SpeakerViewModel(
    private val recordingId: String,
    private val repository: RecordingRepository,
    private val speakerNameRegistry: SpeakerNameRegistry,
    private val representativeLineSelector: RepresentativeLineSelector = InformationRichRepresentativeLineSelector(),
    coroutineScope: CoroutineScope? = null,
    private val logger: (String) -> Unit = {}
) : ViewModel() {

    // Only a scope created here is cancelled in onCleared; an injected scope is left to whoever
    // supplied it.
    private val ownsScope = coroutineScope == null
    // SupervisorJob keeps one failed launch from cancelling the other rename and merge coroutines
    // sharing this scope.
    private val modelScope = coroutineScope
        ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val selectedSpeakerId = MutableStateFlow<Int?>(null)
    private val errorMessage = MutableStateFlow<String?>(null)
    // Separate guard object so creating a mutex in renameLocks is atomic even if an injected scope
    // runs coroutines on several threads.
    private val renameLockGuard = Any()
    // An entry is created on the first rename of a speaker id and kept for the model's lifetime.
    private val renameLocks = mutableMapOf<Int, Mutex>()

    // combine emits only after all four sources have emitted once; until then collectors see the
    // initial state with just the recording id, and Eagerly starts collection at construction.
    val uiState: StateFlow<SpeakerUiState> = combine(
        repository.observeLines(recordingId),
        speakerNameRegistry.observeNames(recordingId),
        selectedSpeakerId,
        errorMessage
    ) { lines, names, selectedId, message ->
        buildUiState(lines, names, selectedId, message)
    }.stateIn(
        scope = modelScope,
        started = SharingStarted.Eagerly,
        initialValue = SpeakerUiState(recordingId = recordingId)
    )

    // Writes names only to the registry, not the repository; " Ana   Lee " is stored as "Ana Lee",
    // while a name that cleans to blank is dropped silently rather than raising an error.
    fun prefillParticipants(namesBySpeakerId: Map<Int, String>) {
        val sanitized = namesBySpeakerId
            .mapNotNull { (speakerId, name) ->
                val cleaned = sanitizeName(name)
                if (cleaned.isBlank()) null else speakerId to cleaned
            }
            .toMap()

        // Nothing is logged or written when every name was blank or the map was empty.
        if (sanitized.isEmpty()) return

        logger("prefillParticipants recordingId=$recordingId speakerIds=${sanitized.keys.sorted()}")
        speakerNameRegistry.putAll(recordingId, sanitized)
    }

    fun renameSpeaker(speakerId: Int, name: String) {
        val cleaned = sanitizeName(name)
        // Blank names are rejected synchronously and no coroutine is launched.
        if (cleaned.isBlank()) {
            errorMessage.value = "Speaker name cannot be blank"
            logger("renameSpeaker rejected blank name recordingId=$recordingId speakerId=$speakerId")
            return
        }

        logger("renameSpeaker requested recordingId=$recordingId speakerId=$speakerId")

        modelScope.launch {
            try {
                val lock = renameLockFor(speakerId)
                // The repository is written first, so if it throws the registry keeps the old
                // name; errorMessage is cleared only after both writes succeed.
                lock.withLock {
                    repository.renameSpeaker(recordingId, speakerId, cleaned)
                    speakerNameRegistry.put(recordingId, speakerId, cleaned)
                    errorMessage.value = null
                    logger("renameSpeaker committed recordingId=$recordingId speakerId=$speakerId")
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so clearing the scope stops the coroutine instead of
                // being reported as a rename error.
                if (throwable is CancellationException) throw throwable
                errorMessage.value = throwable.message ?: "Unable to rename speaker"
                logger(
                    "renameSpeaker failed recordingId=$recordingId speakerId=$speakerId " +
                        "error=${errorMessage.value}"
                )
            }
        }
    }

    fun mergeSpeaker(fromId: Int, toId: Int) {
        // Merging a speaker into itself is ignored without a log entry.
        if (fromId == toId) return

        logger("mergeSpeaker requested recordingId=$recordingId from=$fromId to=$toId")

        modelScope.launch {
            try {
                repository.mergeSpeakers(recordingId, fromId, toId)
                speakerNameRegistry.remove(recordingId, fromId)
                // Moves the selection to the target so the view doesn't keep pointing at a speaker
                // that no longer has lines.
                if (selectedSpeakerId.value == fromId) {
                    selectedSpeakerId.value = toId
                }
                errorMessage.value = null
                logger("mergeSpeaker committed recordingId=$recordingId from=$fromId to=$toId")
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                errorMessage.value = throwable.message ?: "Unable to merge speakers"
                logger("mergeSpeaker failed recordingId=$recordingId error=${errorMessage.value}")
            }
        }
    }

    fun selectSpeaker(speakerId: Int?) {
        selectedSpeakerId.value = speakerId
        logger("selectSpeaker recordingId=$recordingId speakerId=$speakerId")
    }

    override fun onCleared() {
        if (ownsScope) {
            modelScope.cancel()
        }
        super.onCleared()
    }

    // Participants are the union of speakers with lines, named speakers and the selected id,
    // sorted ascending; lines from 2 and 0, names {5} and selection 7 give [0, 2, 5, 7], where 5
    // and 7 have lineCount 0 and isDetected false.
    private fun buildUiState(
        lines: List<TranscriptLine>,
        names: Map<Int, String>,
        selectedId: Int?,
        message: String?
    ): SpeakerUiState {
        val finalLines = preferFinalVersion(lines)
        val speakersWithLines = finalLines.groupingBy { it.speakerId }.eachCount()

        val participantIds = buildSet {
            addAll(speakersWithLines.keys)
            addAll(names.keys)
            if (selectedId != null) add(selectedId)
        }.sorted()

        val participants = participantIds.map { speakerId ->
            val explicitName = names[speakerId]
            val count = speakersWithLines[speakerId] ?: 0
            SpeakerParticipant(
                speakerId = speakerId,
                displayName = explicitName ?: defaultSpeakerName(speakerId),
                customName = explicitName,
                lineCount = count,
                isDetected = count > 0,
                colorIndex = colorIndexFor(speakerId)
            )
        }

        // Without an explicit selection the lowest participant id is shown; the result is null
        // only when there are no participants.
        val effectiveSelectedSpeakerId = selectedId ?: participants.firstOrNull()?.speakerId

        // sortedBy is stable, so lines with equal startMs keep their repository order.
        val displayLines = finalLines
            .sortedBy { it.startMs }
            .map { line -> line.toDisplayLine(names) }

        val representativeLines = if (effectiveSelectedSpeakerId == null) {
            emptyList()
        } else {
            // The selector receives every final line, not only the selected speaker's, plus the id
            // to pick for.
            representativeLineSelector.select(finalLines, effectiveSelectedSpeakerId)
                .map { line -> line.toRepresentativeLine(names) }
        }

        return SpeakerUiState(
            recordingId = recordingId,
            participants = participants,
            lines = displayLines,
            selectedSpeakerId = effectiveSelectedSpeakerId,
            selectedRepresentativeLines = representativeLines,
            errorMessage = message
        )
    }

    private fun TranscriptLine.toDisplayLine(names: Map<Int, String>): SpeakerDisplayLine {
        return SpeakerDisplayLine(
            id = id,
            speakerId = speakerId,
            speakerDisplayName = names[speakerId] ?: defaultSpeakerName(speakerId),
            colorIndex = colorIndexFor(speakerId),
            startMs = startMs,
            endMs = endMs,
            text = text,
            source = this
        )
    }

    private fun TranscriptLine.toRepresentativeLine(names: Map<Int, String>): RepresentativeSpeakerLine {
        return RepresentativeSpeakerLine(
            id = id,
            speakerId = speakerId,
            speakerDisplayName = names[speakerId] ?: defaultSpeakerName(speakerId),
            colorIndex = colorIndexFor(speakerId),
            startMs = startMs,
            endMs = endMs,
            text = text,
            source = this
        )
    }

    // Trims the ends and collapses each run of whitespace, including tabs and newlines, into one
    // space.
    private fun sanitizeName(name: String): String = WhitespaceRegex.replace(name.trim(), " ")

    private fun colorIndexFor(speakerId: Int): Int {
        // mod keeps the index in 0..5 for negative ids: -1 gives 5, where % would give -1.
        return speakerId.mod(SpeakerColorCount)
    }

    // One mutex per speaker, so renames of the same speaker run one after another.
    private fun renameLockFor(speakerId: Int): Mutex {
        return synchronized(renameLockGuard) {
            renameLocks.getOrPut(speakerId) { Mutex() }
        }
    }

    private companion object {
        const val SpeakerColorCount = 6
        val WhitespaceRegex = Regex("\\s+")
    }
}

/**
 * Keeps only the Final lines when any exist, otherwise every line as it is.
 */
internal fun preferFinalVersion(lines: List<TranscriptLine>): List<TranscriptLine> {
    // The choice is made for the whole list, not per line: one Final line among three others
    // returns just that line, and an empty list is returned as it is.
    val finalsOnly = lines.filter { it.version == TranscriptVersion.Final }
    return if (finalsOnly.isEmpty()) lines else finalsOnly
}
