/*
 * Gives the UI the repository's recordings and a filtered copy driven by a search query, both as
 * StateFlows. setQuery writes queryFlow, and combine recomputes the filtered list whenever either
 * the recordings or the query changes. A recording stays in the filtered list if its title
 * contains the query or its id comes back from the repository's transcript text search. Both flows
 * start as empty lists and stay shared for five seconds after the last collector leaves. Creating
 * the ViewModel also starts interrupted-recording recovery in the background.
 */
package com.norratra.app.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norratra.app.recording.StartupRecoveryUseCase
import com.norratra.core.model.Recording
import com.norratra.core.model.RecordingRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel @Inject constructor(
    private val repository: RecordingRepository,
    startupRecoveryUseCase: StartupRecoveryUseCase,
) : ViewModel() {
    private val queryFlow = MutableStateFlow("")

    val recordings: StateFlow<List<Recording>> = repository
        .observeRecordings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The combine lambda suspends, so the search can run inside it; for example " memo " trims to
     * "memo" and keeps a title "Voice Memo" or any id the search returned.
     */
    val filtered: StateFlow<List<Recording>> = combine(recordings, queryFlow) { list, q ->
        val query = q.trim()
        // A blank query returns the full list without calling the search.
        if (query.isBlank()) return@combine list
        val matchedIds = try {
            repository.searchTranscriptText(query).toSet()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            emptySet()
        }
        list.filter { it.title.contains(query, ignoreCase = true) || matchedIds.contains(it.id) }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Runs once per ViewModel instance, off the main thread, and is cancelled if the ViewModel
        // is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            startupRecoveryUseCase.recoverInterruptedRecordings()
        }
    }

    fun setQuery(query: String) {
        queryFlow.value = query
    }

    /**
     * A fresh random id, not checked against existing recordings.
     */
    fun newRecordingId(): String = UUID.randomUUID().toString()
}
