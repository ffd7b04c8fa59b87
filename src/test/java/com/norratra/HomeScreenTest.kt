/*
 * Launches MainActivity under Robolectric over rows written through RecordingRepositoryImpl on the
 * app's database. It then reads the Home list back through the row test tags. Each test seeds data
 * before launch, runs the main looper until the list settles, and checks order, search results, or
 * how interrupted recordings are resolved when the app starts.
 */
package com.norratra

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.SemanticsProperties.TestTag
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norratra.app.MainActivity
import com.norratra.core.data.di.DataModule
import com.norratra.core.data.repository.RecordingRepositoryImpl
import com.norratra.core.model.Recording
import com.norratra.core.model.TranscriptLine
import com.norratra.core.model.TranscriptVersion.Final
import com.norratra.core.model.TranscriptionStatus
import com.norratra.core.model.TranscriptionStatus.Done
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 5: Home as the app opens it, seeded through the app's own repository. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = DataModule.provideAppDatabase(app)
    private val repo = RecordingRepositoryImpl(db.recordingDao())

    /**
     * Closed after each test, so every test opens its own database.
     */
    @After fun tearDown() = db.close()

    /**
     * Seeds a recording created at the given time; with text, it also stores one final transcript
     * line from 0 to 900 ms for search to find.
     */
    private fun seed(id: String, at: Long, status: TranscriptionStatus = Done, text: String? = null) = runBlocking {
        repo.upsert(Recording(id, "Meeting $id", at, 5_000, null, status, 1))
        if (text != null) repo.saveLines(listOf(TranscriptLine("$id-1", id, Final, 1, 0, 900, text)))
    }

    /**
     * Rows come back in on-screen order by sorting on their top edge, and the tag prefix is
     * stripped to leave the recording id.
     */
    private fun listed(): List<String> = rule.onAllNodes(
        SemanticsMatcher("a recording row") { it.config.getOrNull(TestTag)?.startsWith("home_recording_") == true },
    ).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.map { it.config[TestTag].removePrefix("home_recording_") }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 200 rounds of running the main looper and then sleeping 25 ms, so at least 5 s of
        // real time pass before the test fails.
        repeat(200) { shadowOf(getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test fun launchListsStoredRecordingsNewestFirst() {
        seed("old", 1_000)
        seed("new", 2_000)
        ActivityScenario.launch(MainActivity::class.java)
        // Seeded at 1 000 and then 2 000, so newest first means "new" above "old".
        waitFor("two rows") { listed().size == 2 }
        assertEquals(listOf("new", "old"), listed())
    }

    @Test fun searchByTranscriptWordThenSpeakerNameAndBlankShowsAll() {
        seed("a", 1_000, text = "the budget was approved")
        seed("b", 2_000, text = "launch plan next week")
        // Renaming speaker 1 of b gives b a name that matches only through the speaker search, not
        // through its text.
        runBlocking { repo.renameSpeaker("b", 1, "Carol") }
        ActivityScenario.launch(MainActivity::class.java)
        // A blank query must show both rows, newest first; each query replaces the previous text
        // in the search field.
        for ((query, expected) in listOf("budget" to listOf("a"), "Carol" to listOf("b"), "  " to listOf("b", "a"))) {
            rule.onNodeWithTag("home_search").performTextReplacement(query)
            waitFor("'$query' -> $expected") { listed() == expected }
        }
    }

    /** Left in Recording by a killed process: with manifest and audio it is finished, without audio it fails. */
    @Test fun startScreenFinishesInterruptedRecordingAndFailsOneWithoutAudio() {
        // Written the way the recorder leaves it: one segment file and a manifest row giving index
        // 0, 0 to 7 000 ms, and kept.m4a.
        val dir = File(app.filesDir, "recordings").apply { mkdirs() }
        File(dir, "kept.m4a").writeBytes(ByteArray(4_000) { 1 })
        File(dir, "kept.segments.tsv").writeText("0\t0\t7000\tkept.m4a\n")
        // Both rows start in Recording, but only kept has audio on disk.
        seed("kept", 1_000, TranscriptionStatus.Recording)
        seed("lost", 2_000, TranscriptionStatus.Recording)
        ActivityScenario.launch(MainActivity::class.java) // the app start, with the interrupted state on disk
        val shown = { m: SemanticsMatcher -> rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        waitFor("kept finished, lost failed") {
            // The manifest's 7 000 ms is why kept's row must show 00:07; the status labels are
            // compared as literal strings.
            shown(hasTestTag("home_recording_kept") and hasText("转写中") and hasText("00:07", substring = true)) &&
                shown(hasTestTag("home_recording_lost") and hasText("转写失败"))
        }
    }
}
