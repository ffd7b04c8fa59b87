/*
 * Runs the Detail screen under Robolectric against a real Room database. A rule seeds one
 * recording before MainActivity launches: final and draft transcript lines, a renamed speaker and
 * a marker. Most tests reach Detail by tapping that recording's row on Home. The playback test
 * instead builds DetailViewModel itself with a spy around the Media3 engine and sets DetailScreen
 * as the activity's content. Rename, delete and speaker tests check the screen, then read results
 * back through the repository.
 */
package com.norratra.detail

import android.content.Context
import androidx.activity.compose.setContent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.norratra.app.MainActivity
import com.norratra.app.ui.screen.DetailScreen
import com.norratra.app.ui.screen.DetailViewModel
import com.norratra.core.data.db.AppDatabase
import com.norratra.core.data.di.DataModule
import com.norratra.core.data.repository.RecordingRepositoryImpl
import com.norratra.core.model.*
import com.norratra.feature.player.AudioPlaybackEngine
import com.norratra.feature.player.AudioTextPlayerController
import com.norratra.feature.player.Media3AudioPlaybackEngine
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

private const val ID = "r1"

/** Detail screen, reached from Home, on a recording seeded through the app's Room repository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DetailScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    /**
     * Lazy because db is assigned only in the seed rule's before().
     */
    private val repo by lazy { RecordingRepositoryImpl(db.recordingDao()) }

    // Seeds before MainActivity starts; the same (second) Room instance then reads back what the app stored.
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        override fun before() {
            db = DataModule.provideAppDatabase(ctx)
            // A 256-byte audio file under filesDir/recordings; the delete test checks that it is
            // removed.
            val audio = File(File(ctx.filesDir, "recordings").apply { mkdirs() }, "$ID.m4a").apply { writeBytes(ByteArray(256)) }
            repo {
                upsert(Recording(ID, "周会", 1_700_000_000_000, 15_000, audio.path, TranscriptionStatus.Done, 2))
                // Three final lines, speakers 0, 1, 0, starting at 0, 4 and 9 s; those starts
                // appear as mm:ss in the speaker labels.
                saveLines(listOf(
                    line("f0", 0, 0, 4_000, "预算必须在周五之前确认完毕"),
                    line("f1", 1, 4_000, 9_000, "我负责联系供应商核对最新报价"),
                    line("f2", 0, 9_000, 15_000, "下周一再开会讨论交付时间"),
                ))
                // A draft line for the same recording, which the screen must not show.
                saveLines(listOf(line("d0", 0, 0, 4_000, "预算草稿", TranscriptVersion.Draft)))
                // Only speaker 0 gets a name, so speaker 1 keeps the default label 说话人 1.
                renameSpeaker(ID, 0, "王芳")
                addMarker(Marker("m0", ID, 12_000, "决定", 1))
            }
        }
        override fun after() = db.close()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun line(id: String, spk: Int, s: Long, e: Long, t: String, v: TranscriptVersion = TranscriptVersion.Final) =
        TranscriptLine(id, ID, v, spk, s, e, t)

    /**
     * Runs a suspend repository block with runBlocking on the calling thread; used both to seed
     * and to read back.
     */
    private fun <T> repo(block: suspend RecordingRepositoryImpl.() -> T): T = runBlocking { repo.block() }

    /**
     * Polls for up to 5 s until at least one node matches.
     */
    private fun waitFor(m: SemanticsMatcher) =
        rule.waitUntil(5_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reaches Detail as a user does: tap the Home row, then wait for the first final line's text.
     */
    private fun open() {
        waitFor(hasTestTag("home_recording_$ID"))
        rule.onNodeWithTag("home_recording_$ID").performClick()
        waitFor(hasText("预算必须在周五之前确认完毕"))
    }

    private fun tag(t: String) = rule.onNodeWithTag(t)

    @Test
    fun showsTitleFinalLinesSpeakersAndMarkers() {
        open()
        tag("detail_title").assertTextEquals("周会")
        tag("detail_line_0").assertTextContains("王芳 · 00:00")
        tag("detail_line_1").assertTextContains("说话人 1 · 00:04").assertTextContains("我负责联系供应商核对最新报价")
        tag("detail_line_2").assertTextContains("下周一再开会讨论交付时间")
        // Only three final lines exist, so there is no fourth row.
        tag("detail_line_3").assertDoesNotExist()
        rule.onNodeWithText("预算草稿").assertDoesNotExist()
        tag("detail_marker_0").assertTextEquals("00:12  决定")
    }

    /** Records what DetailViewModel asks of the real Media3 engine. */
    class Spy(private val real: AudioPlaybackEngine) : AudioPlaybackEngine by real {
        val calls = mutableListOf<String>()
        override fun play() { calls += "play"; real.play() }
        override fun pause() { calls += "pause"; real.pause() }
        override fun seekTo(positionMs: Long) { calls += "seek $positionMs"; real.seekTo(positionMs) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playTogglesAndTapsSeekAndHighlight() {
        // Assigned inside the factory, so it is set only once the view model builds its player
        // controller.
        lateinit var spy: Spy
        val vm = DetailViewModel(SavedStateHandle(mapOf("id" to ID)), repo, db.recordingDao(), ctx) { c, l ->
            spy = Spy(Media3AudioPlaybackEngine(c)); AudioTextPlayerController(spy, l)
        }
        // Replaces MainActivity's content with DetailScreen bound to this view model, so playback
        // goes through the spy.
        rule.activity.setContent { DetailScreen(ID, viewModel = vm) }
        waitFor(hasText("预算必须在周五之前确认完毕"))
        tag("detail_play").assertTextEquals("播放").performClick().assertTextEquals("暂停")
        tag("detail_play").performClick().assertTextEquals("播放")
        // The button flipped from 播放 to 暂停 and back, and the spy saw exactly one play then one
        // pause.
        assertEquals(listOf("play", "pause"), spy.calls)

        // The line's background at its top-left corner, drawn from the window.
        fun bg(i: Int): Int {
            val b = tag("detail_line_$i").fetchSemanticsNode().boundsInWindow
            val v = rule.activity.window.decorView
            // Draws the whole decor view into a fresh bitmap on each call, then samples 2 px
            // inside the line's top-left corner.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            return bmp.getPixel(b.left.toInt() + 2, b.top.toInt() + 2)
        }
        fun tapSeeksAndHighlights(t: String, seek: Long, line: Int) {
            tag(t).performClick()
            // Tapping a line or marker seeks to its start and then plays.
            assertEquals(listOf("seek $seek", "play"), spy.calls.takeLast(2))
            // Advances the paused main looper by 600 ms so time-based main-thread work can run
            // before the highlight is awaited.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
            rule.waitUntil(3_000) { vm.playerState.value.highlightedLineIndex == line }
            rule.waitForIdle()
            val other = (line + 1) % 3
            assertNotEquals(bg(other), bg(line))
        }
        tapSeeksAndHighlights("detail_line_1", 4_000, 1)
        tapSeeksAndHighlights("detail_marker_0", 12_000, 2)
        // vm was constructed directly, not taken from the activity's ViewModel store, so the test
        // clears it itself.
        vm.clearForTest()
    }

    @Test
    fun renameStoresTitleAndBlankChangesNothing() {
        open()
        tag("detail_title_field").performTextReplacement("预算评审")
        tag("detail_title_save").performClick()
        waitFor(hasTestTag("detail_title") and hasText("预算评审"))
        // The stored title is checked separately from the screen by polling the repository.
        rule.waitUntil(5_000) { repo { get(ID)?.title } == "预算评审" }
        // A whitespace-only title must leave both the screen and the database unchanged.
        tag("detail_title_field").performTextReplacement("  ")
        tag("detail_title_save").performClick()
        rule.waitForIdle()
        tag("detail_title").assertTextEquals("预算评审")
        assertEquals("预算评审", repo { get(ID)?.title })
    }

    @Test
    fun deleteRemovesRowAndLinesAndGoesBack() {
        open()
        tag("detail_delete").performClick()
        tag("detail_delete_confirm").performClick()
        // home_new_recording appearing means the screen has gone back to Home.
        waitFor(hasTestTag("home_new_recording"))
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("home_recording_$ID").fetchSemanticsNodes().isEmpty() }
        assertNull(repo { get(ID) })
        assertTrue(repo { observeLines(ID).first() }.isEmpty())
        // Deleting also removes the seeded audio file.
        assertFalse(File(ctx.filesDir, "recordings/$ID.m4a").exists())
    }

    @Test
    fun speakersSelectRenameBlankAndMerge() {
        open()
        tag("speaker_line_f0").assertExists()
        // f0's line shows at first; selecting speaker 1 switches the list to speaker 1's lines.
        tag("speaker_1").performClick()
        waitFor(hasTestTag("speaker_line_f1"))
        tag("speaker_line_f0").assertDoesNotExist()

        tag("speaker_name_field").performTextReplacement("李雷")
        tag("speaker_rename").performClick()
        waitFor(hasTestTag("detail_line_1") and hasText("李雷 · 00:04"))

        // A blank name raises speaker_error and keeps 李雷 on the line.
        tag("speaker_name_field").performTextReplacement(" ")
        tag("speaker_rename").performClick()
        waitFor(hasTestTag("speaker_error"))
        tag("detail_line_1").assertTextContains("李雷 · 00:04")

        // Merging speaker 1 into 0 relabels f1 with 王芳 and removes speaker 1's chip. It also
        // rewrites every stored line to speakerId 0.
        tag("speaker_merge_0").performClick()
        waitFor(hasTestTag("detail_line_1") and hasText("王芳 · 00:04"))
        tag("speaker_1").assertDoesNotExist()
        assertTrue(repo { observeLines(ID).first() }.all { it.speakerId == 0 })
    }
}
