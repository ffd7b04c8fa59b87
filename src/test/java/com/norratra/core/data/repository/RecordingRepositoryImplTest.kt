/*
 * Exercises the recording repository over the DataModule database and its DAO. It covers upsert
 * with newest-first listing, and final lines replacing drafts with speakers pruned. It also covers
 * speaker rename and merge together with text search, deleting a recording with everything
 * attached to it, and the guarded title and status updates.
 */
package com.norratra.core.data.repository

import androidx.test.core.app.ApplicationProvider
import com.norratra.core.data.db.SegmentEntity
import com.norratra.core.data.di.DataModule
import com.norratra.core.model.Highlight
import com.norratra.core.model.Marker
import com.norratra.core.model.Recording
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion
import com.norratra.core.model.TranscriptVersion.Draft
import com.norratra.core.model.TranscriptVersion.Final
import com.norratra.core.model.TranscriptionStatus
import com.norratra.core.model.UploadState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryImplTest {
    private val db = DataModule.provideAppDatabase(ApplicationProvider.getApplicationContext())
    private val dao = db.recordingDao()
    private val repo = RecordingRepositoryImpl(dao)

    @After fun close() = db.close()

    /**
     * A recording created at the given time, 1000 ms long, still in Recording status.
     */
    private fun rec(id: String, at: Long, title: String = "t-$id") =
        Recording(id, title, at, 1_000, null, TranscriptionStatus.Recording, 0)

    /**
     * Line n spans n seconds to n seconds plus 900 ms, with id "<recording>-<version>-<n>":
     * line("r", 1, Final, ...) is "r-Final-1" from 1000 to 1900.
     */
    private fun line(r: String, n: Int, v: TranscriptVersion, speaker: Int, text: String) =
        TranscriptLine("$r-$v-$n", r, v, speaker, n * 1_000L, n * 1_000L + 900, text)

    private suspend fun speakers(r: String) = dao.getSpeakers(r).map { it.speakerId }

    @Test fun upsertReplacesAndListsNewestFirst() = runBlocking {
        repo.upsert(rec("a", 1))
        repo.upsert(rec("b", 2))
        // Upserting "a" again with time 3 replaces its row and moves it ahead of "b".
        repo.upsert(rec("a", 3, "A2"))
        assertEquals(listOf("a" to "A2", "b" to "t-b"), repo.observeRecordings().first().map { it.id to it.title })
    }

    @Test fun finalsReplaceDraftsAndDropSpeakersLeftWithoutLines() = runBlocking {
        repo.saveLines(listOf(line("r", 0, Draft, 0, "hello"), line("r", 1, Draft, 1, "world")))
        assertEquals(listOf("hello", "world"), repo.observeLines("r").first().map { it.text })
        assertEquals(listOf(0, 1), speakers("r"))
        // Once finals exist for "r", all its drafts go, even the draft "dropped" sent in the same
        // batch, and speakers 1 and 2 are removed once left without lines. The draft for "s"
        // stays, since "s" has no finals.
        repo.saveLines(
            listOf(
                line("r", 0, Final, 0, "hello there"), line("r", 1, Final, 0, "again"),
                line("r", 2, Draft, 2, "dropped"), line("s", 0, Draft, 0, "other"),
            ),
        )
        assertEquals(listOf("r-Final-0", "r-Final-1"), repo.observeLines("r").first().map { it.id })
        assertEquals(listOf(0), speakers("r"))
        assertEquals(listOf("other"), repo.observeLines("s").first().map { it.text })
    }

    @Test fun renameMergeAndSearch() = runBlocking {
        repo.saveLines(listOf(line("r", 0, Final, 0, "我们讨论了预算问题"), line("r", 1, Final, 1, "next steps")))
        repo.saveLines(listOf(line("q", 0, Final, 0, "lunch plans")))
        repo.renameSpeaker("r", 1, "Alice")
        // Names come per line; the line of unnamed speaker 0 gives null.
        assertEquals(listOf(null, "Alice"), dao.observeTranscriptLineSpeakerNames("r").first().map { it.speakerName })
        assertEquals(listOf("r"), repo.searchTranscriptText("预算"))
        // Search also matches speaker names, without regard to case.
        assertEquals(listOf("r"), repo.searchTranscriptText("alice"))
        assertEquals(listOf("q"), repo.searchTranscriptText("lunch"))
        // Moving speaker 1's lines to speaker 0 removes speaker 1 and its name, so "alice" no
        // longer matches.
        repo.mergeSpeakers("r", 1, 0)
        assertEquals(listOf(0, 0), repo.observeLines("r").first().map { it.speakerId })
        assertEquals(listOf(0), speakers("r"))
        assertEquals(emptyList<String>(), repo.searchTranscriptText("alice"))
    }

    @Test fun deleteRemovesRecordingAndChildren() = runBlocking {
        repo.upsert(rec("r", 1))
        repo.saveLines(listOf(line("r", 0, Final, 0, "budget")))
        repo.renameSpeaker("r", 0, "Bob")
        repo.addHighlight(Highlight("h", "r", 5, null))
        repo.addMarker(Marker("m", "r", 5, createdAt = 1))
        dao.upsertSegment(SegmentEntity("g", "r", 0, "/x", 0, 5, UploadState.Done, "k"))
        // Deletion also removes lines, speakers, highlights, markers and segments, and neither the
        // text nor the speaker name stays searchable.
        repo.delete("r")
        assertNull(repo.get("r"))
        assertTrue(repo.observeLines("r").first().isEmpty() && speakers("r").isEmpty())
        assertTrue(dao.getHighlights("r").isEmpty() && dao.getSegments("r").isEmpty() && repo.markers("r").first().isEmpty())
        assertTrue(repo.searchTranscriptText("budget").isEmpty() && repo.searchTranscriptText("bob").isEmpty())
    }

    @Test fun guardedTitleAndTranscriptionState() = runBlocking {
        repo.upsert(rec("r", 1, "Old"))
        // The title changes only while the current title equals the expected one, and the return
        // value says whether it changed.
        assertTrue(repo.setTitleIfUnchanged("r", "Old", "New"))
        assertFalse(repo.setTitleIfUnchanged("r", "Old", "Other"))
        assertEquals("New", repo.get("r")!!.title)
        assertTrue(repo.updateTranscriptionState("r", TranscriptionStatus.Done, 3))
        assertEquals(TranscriptionStatus.Done to 3, repo.get("r")!!.let { it.status to it.speakerCount })
        // Without a count, the status still changes.
        assertTrue(repo.updateTranscriptionState("r", TranscriptionStatus.Failed))
        assertEquals(TranscriptionStatus.Failed, repo.get("r")!!.status)
        // A missing row gives false.
        assertFalse(repo.updateTranscriptionState("none", TranscriptionStatus.Failed))
    }
}
