/*
 * Sets up three interrupted recordings and checks that start-up recovery treats each one
 * differently. "orphan" has audio files and a manifest but no row, and "lost" has a Recording row
 * but no audio. "live" has both and is marked active in the registry. Recovery rebuilds "orphan"
 * from its manifest, fails "lost" and leaves "live" alone. Upload and recognition are turned off
 * with no-op parts and false policies, so finalizing ends at Done without any network.
 */
package com.norratra.app.recording

import android.app.Application
import com.norratra.core.asr.NoOpRecordedRecognizer
import com.norratra.core.asr.NoOpTitleGenerator
import com.norratra.core.data.di.DataModule
import com.norratra.core.data.repository.RecordingRepositoryImpl
import com.norratra.core.model.Recording
import com.norratra.core.model.TranscriptionStatus
import com.norratra.core.recorder.AndroidAudioRecorder
import com.norratra.core.uploader.NoOpSegmentUploader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

// Plain Application: the app's own start-up recovery must not race these files and rows.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class StartupRecoveryUseCaseTest {
    @Test
    fun recoversOrphanManifestFailsRowWithoutAudioAndSkipsActiveRecording() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val db = DataModule.provideAppDatabase(context)
        val repository = RecordingRepositoryImpl(db.recordingDao())
        val recorder = AndroidAudioRecorder(context)
        val dir = recorder.recordingsDir.apply { mkdirs() }
        for (id in listOf("orphan", "live")) {
            File(dir, "$id.m4a").writeBytes(ByteArray(64))
            File(dir, "$id.1.m4a").writeBytes(ByteArray(64))
            // Each manifest row is index, start ms, end ms and file name, tab-separated; the two
            // rows reach 90000 ms, which becomes the recovered duration.
            recorder.manifestFile(id).writeText("0\t0\t60000\t$id.m4a\n1\t60000\t90000\t$id.1.m4a\n")
        }
        for (id in listOf("lost", "live")) {
            repository.upsert(Recording(id, id, 1L, 5_000L, null, TranscriptionStatus.Recording, 0))
        }
        // "live" has the same files as "orphan" and the same row as "lost", so only this registry
        // mark sets it apart.
        val registry = ActiveRecordingRegistry().apply { markActive("live") }
        val finalizer = RecordingSessionFinalizer(
            repository, RoomRecordingSegmentStore(db.recordingDao()), NoOpSegmentUploader(), SegmentUploadPolicy(false),
            AndroidRecordingSegmentsProvider(recorder), NoOpRecordedRecognizer(), RecordedRecognitionPolicy(false),
            NoOpTitleGenerator(),
        )

        val result = StartupRecoveryUseCase(context, repository, finalizer, registry).recoverInterruptedRecordings()

        assertEquals(StartupRecoveryResult(listOf("orphan"), listOf("live"), emptyList(), listOf("lost")), result)
        val orphan = repository.get("orphan")!!
        // The recovered audio path is the first segment's file.
        assertEquals(
            listOf(TranscriptionStatus.Done, 90_000L, File(dir, "orphan.m4a").absolutePath),
            listOf(orphan.status, orphan.durationMs, orphan.audioPath),
        )
        // Segment ids are the recording id, a dash and the manifest index.
        assertEquals(listOf("orphan-0", "orphan-1"), db.recordingDao().getSegments("orphan").map { it.id })
        assertEquals(TranscriptionStatus.Failed, repository.get("lost")!!.status)
        assertEquals(TranscriptionStatus.Recording, repository.get("live")!!.status)
        db.close()
    }
}
