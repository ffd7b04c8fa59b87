/*
 * Drives the audio recorder on shadowed AudioRecord, MediaCodec and muxer, with a fake microphone
 * that hands out exactly the audio it is fed. Segments are 100 ms long, and each closed segment
 * gets a manifest row and a file and is emitted on completedSegments. The tests cover pause and
 * resume across segment boundaries, and cancel removing only one recording's files. They also
 * cover an encoder failure that drops a segment while keeping manifest indexes contiguous.
 */
package com.norratra.core.recorder

import android.app.Application
import android.media.AudioRecord
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import com.norratra.app.recording.AndroidRecordingSegmentsProvider
import com.norratra.core.model.RecordState
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/** Gives out exactly the audio fed (samples of -1200); an empty read after that means the last chunk was handled. */
private class Mic : ShadowAudioRecord.AudioRecordSource {
    /**
     * The latest AudioRecord built with this source, so a test can read its recording state.
     */
    @Volatile var record: AudioRecord? = null
    private var left = 0
    private var idleReads = 0

    /**
     * Adds 32 bytes per millisecond and resets idleReads, so drained() waits for a fresh empty
     * read.
     */
    @Synchronized fun feed(ms: Int) { left += ms * 32; idleReads = 0 }
    @Synchronized fun left() = left
    /**
     * True only after all fed bytes were read and the reader has since come back to find none, so
     * the last chunk has been taken.
     */
    @Synchronized fun drained() = left == 0 && idleReads > 0

    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        val n = synchronized(this) { minOf(size, left).also { left -= it; if (it == 0) idleReads++ } }
        // Sleeps on an empty read so the capture loop does not spin.
        if (n == 0) Thread.sleep(2)
        for (i in offset until offset + n step 2) { data[i] = 0x50; data[i + 1] = 0xFB.toByte() }
        return n
    }
}

/**
 * Polls every 5 ms and fails with the given text after 5 s.
 */
private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

// Plain Application: the app's own start-up recovery must not race these files and rows.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AndroidAudioRecorderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every AudioRecord the shadow creates reads from this one Mic.
     */
    private val mic = Mic().also { mic -> ShadowAudioRecord.setSourceProvider { mic.record = it; mic } }
    private val recorder = AndroidAudioRecorder(context, AndroidAudioRecorderConfig(segmentDurationMs = 100))

    @Test
    fun pausedRecordingClosesSegmentsIntoManifestFilesAndIdsTheFinalizerReads() = runBlocking {
        recorder.start("r1")
        // Subscribed before any audio is fed, so it receives the first amplitude value.
        val amplitude = async(start = CoroutineStart.UNDISPATCHED) { recorder.amplitude.first() }
        mic.feed(250)
        waitFor("250 ms captured") { mic.drained() }
        recorder.pause()
        waitFor("capture paused") { mic.record?.recordingState == AudioRecord.RECORDSTATE_STOPPED }
        mic.feed(100)
        Thread.sleep(50)
        // 100 ms is 3200 bytes, all still unread while paused.
        assertEquals("nothing is read while paused", 3_200, mic.left())
        recorder.resume()
        waitFor("100 ms more captured") { mic.drained() }
        recorder.stop()

        assertEquals(RecordState.Idle, recorder.state.value)
        assertEquals(1_200, withTimeout(1_000) { amplitude.await() })
        // Pause does not close a segment: 250 ms before it and 100 ms after it give boundaries at
        // 100, 200 and 300 ms and a last 50 ms piece. The first file is r1.m4a, later ones
        // r1.<index>.m4a.
        assertEquals(
            listOf("0\t0\t100\tr1.m4a", "1\t100\t200\tr1.1.m4a", "2\t200\t300\tr1.2.m4a", "3\t300\t350\tr1.3.m4a"),
            recorder.manifestFile("r1").readLines(),
        )
        // Each file holds 32 bytes per ms: 3200 for a full 100 ms segment, 1600 for the last 50
        // ms.
        val segments = withTimeout(1_000) { recorder.completedSegments.take(4).toList() }
        assertEquals(listOf("r1-0", "r1-1", "r1-2", "r1-3"), segments.map { it.id })
        // Shadowed codec and muxer pass PCM through: each file holds exactly its own audio.
        assertEquals(listOf(3_200L, 3_200L, 3_200L, 1_600L), segments.map { File(it.path).length() })
        // Rebuilding from the manifest yields the same segments the recorder emitted.
        assertEquals(
            segments.map { RecordedAudioSegment("r1", it.index, File(it.path), it.startMs, it.endMs) },
            AndroidRecordingSegmentsProvider(recorder).recoverSegments("r1"),
        )
    }

    @Test
    fun cancelDeletesOnlyThatRecordingsSegmentsAndManifest() = runBlocking {
        val dir = recorder.recordingsDir.apply { mkdirs() }
        // "r10" shares the "r1" prefix, and these files must survive cancelling r1.
        val other = listOf(File(dir, "r10.m4a"), File(dir, "r10.segments.tsv")).onEach { it.writeText("x") }
        recorder.start("r1")
        mic.feed(150)
        waitFor("150 ms captured") { mic.drained() }
        // At 150 ms, only segment 0 has been closed.
        assertEquals(1, recorder.manifestFile("r1").readLines().size)
        recorder.cancel()

        assertEquals(RecordState.Idle, recorder.state.value)
        assertEquals(other.map { it.name }.sorted(), dir.list()!!.sorted())
    }

    @Test
    fun segmentWhoseEncoderFailsIsDroppedWithoutAnIndexGap() = runBlocking {
        val codecs = AtomicInteger()
        val failingSecond = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                codecs.incrementAndGet()
            }
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // Processing fails on the second configured encoder, so segment 1 (100–200 ms)
                // cannot be encoded.
                check(codecs.get() != 2) { "codec reclaimed" }
                output.put(input)
            }
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(512, 512, failingSecond))
        recorder.start("r1")
        mic.feed(300)
        waitFor("300 ms captured") { mic.drained() }
        recorder.stop()

        // Segment 1 is missing, and the 200–300 ms segment takes index 1 and file r1.1.m4a.
        assertEquals(listOf("0\t0\t100\tr1.m4a", "1\t200\t300\tr1.1.m4a"), recorder.manifestFile("r1").readLines())
    }
}
