/*
 * Records microphone audio through one AudioRecord read on an IO coroutine and sends each 100 ms
 * chunk to the PCM and amplitude flows. When enabled, it also encodes the audio into size-capped
 * AAC segments, lists each in a per-recording manifest and emits it on completedSegments. start,
 * pause, resume, stop and cancel each run under one mutex and drive RecorderStateMachine. The
 * capture loop only reads that state, so leaving Recording or Paused is what ends it. stop and
 * cancel join the capture job before touching the open segment, so two coroutines never use the
 * writer, the byte counters or the next index at once.
 */
package com.norratra.core.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import com.norratra.core.model.RecordState
import com.norratra.core.model.Recorder
import com.norratra.core.model.Segment
import com.norratra.core.model.UploadState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Captures 16 kHz mono 16-bit PCM from the microphone and, when enabled, encodes it to AAC .m4a
 * segments in filesDir/recordings: "<id>.m4a", then "<id>.1.m4a", "<id>.2.m4a" and so on, each
 * closed after segmentDurationMs of recorded audio (paused time excluded) and listed in
 * "<id>.segments.tsv" as index, start ms, end ms and file name, tab-separated.
 */
class AndroidAudioRecorder(
    private val context: Context,
    private val config: AndroidAudioRecorderConfig = AndroidAudioRecorderConfig(),
) : Recorder {
    /**
     * Single source of the recorder's state: the public methods change it, and the capture loop
     * polls it and waits on it.
     */
    private val stateMachine = RecorderStateMachine()
    override val state: StateFlow<RecordState> = stateMachine.state

    /**
     * Never suspends the capture loop: when collectors lag, tryEmit drops the oldest of up to 16
     * buffered values, which is 1.6 s of chunks.
     */
    private val amplitudeFlow =
        MutableSharedFlow<Int>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Up to 64 chunks (6.4 s of audio) wait for slow collectors; beyond that the oldest are
     * dropped, so capture never blocks here.
     */
    private val pcmFlow =
        MutableSharedFlow<ByteArray>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Replays the current recording's segments (cleared at start) so a late collector loses none.
     */
    private val segmentFlow = MutableSharedFlow<Segment>(replay = 64, extraBufferCapacity = 64)

    /** Peak amplitude of each chunk, 0..32767. */
    override val amplitude: Flow<Int> = amplitudeFlow.asSharedFlow()
    override val pcmChunks: Flow<ByteArray> = pcmFlow.asSharedFlow()
    override val completedSegments: Flow<Segment> = segmentFlow.asSharedFlow()

    /** Folder of every recording's segments and manifest. */
    val recordingsDir: File
        get() = File(context.filesDir, RECORDINGS_DIR)

    /**
     * The manifest name is the id plus ".segments.tsv", for example "r1.segments.tsv"; deleteFiles
     * matches on this same name.
     */
    fun manifestFile(recordingId: String): File = File(recordingsDir, "$recordingId$MANIFEST_SUFFIX")

    /**
     * SupervisorJob keeps one failed capture job from cancelling the scope, so later recordings
     * can still launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var captureJob: Job? = null
    /**
     * Set only while a capture job exists; stop uses it to name the last segment, and cancel uses
     * it to find the files to delete.
     */
    private var recordingId: String? = null

    // Owned by the capture loop while it runs, then by stop or cancel after joining it.
    private var recordedBytes = 0L
    private var nextIndex = 0
    private var segment: AacSegmentWriter? = null

    /**
     * The AudioRecord is opened and started before any field changes, so a failure leaves the
     * fields as they were. Any throw after stateMachine.start() resets the state machine and is
     * rethrown to the caller.
     */
    override suspend fun start(recordingId: String) {
        mutex.withLock {
            stateMachine.start()
            try {
                val record = openAudioRecord()
                try {
                    record.startRecording()
                } catch (error: Throwable) {
                    // Released here because the outer catch never sees this record.
                    record.release()
                    throw error
                }
                this.recordingId = recordingId
                recordedBytes = 0L
                nextIndex = 0
                // Without this reset, a new collector of completedSegments would be replayed the
                // previous recording's segments.
                segmentFlow.resetReplayCache()
                // The job receives the id as a parameter, so clearing recordingId in stop or
                // cancel does not reach the running loop.
                captureJob = scope.launch { capture(record, recordingId) }
            } catch (error: Throwable) {
                stateMachine.reset()
                throw error
            }
        }
    }

    override suspend fun pause() {
        mutex.withLock { stateMachine.pause() }
    }

    override suspend fun resume() {
        mutex.withLock { stateMachine.resume() }
    }

    /** Ends capture and closes the last segment; nothing to do when Idle. */
    override suspend fun stop() {
        mutex.withLock {
            // No job means nothing was started, so only the state machine is reset.
            val job = captureJob ?: return@withLock stateMachine.reset()
            try {
                stateMachine.beginStopping()
                // Moving to Stopping makes the capture loop return. Joining it before closeSegment
                // means the loop can no longer write to the segment being finished.
                job.join()
                // checkNotNull holds because start sets recordingId before it launches the job.
                withContext(Dispatchers.IO) { closeSegment(checkNotNull(recordingId)) }
            } finally {
                // Runs even when closing throws, so the recorder goes back to Idle and can start
                // again.
                captureJob = null
                recordingId = null
                stateMachine.reset()
            }
        }
    }

    /** Ends capture and deletes the current recording's segments and manifest. */
    override suspend fun cancel() {
        mutex.withLock {
            try {
                stateMachine.beginStopping()
                // Unlike stop, cancel goes through this path even when no job exists, and then
                // only resets the state.
                captureJob?.join()
                val id = recordingId
                withContext(Dispatchers.IO) {
                    // The open segment is aborted, not finished, so it is neither listed nor
                    // emitted; deleteFiles then removes its file with the rest.
                    segment?.abort()
                    segment = null
                    if (id != null) deleteFiles(id)
                }
            } finally {
                captureJob = null
                recordingId = null
                stateMachine.reset()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openAudioRecord(): AudioRecord {
        // If getMinBufferSize returns a negative error code, maxOf ignores it, so the buffer is at
        // least 12 800 bytes, which is 400 ms of audio.
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            maxOf(minBuffer, CHUNK_BYTES * 4),
        )
        // A record that failed to initialize is released before the error is thrown, so no native
        // handle is left behind.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("麦克风初始化失败")
        }
        return record
    }

    /**
     * Reads while Recording; while Paused the AudioRecord is stopped, so paused time is neither
     * captured nor counted. Returns once the state leaves Recording and Paused.
     */
    private suspend fun capture(record: AudioRecord, recordingId: String) {
        // One buffer is reused for every read; each emitted chunk is a copy, so collectors never
        // see it overwritten.
        val buffer = ByteArray(CHUNK_BYTES)
        try {
            while (currentCoroutineContext().isActive) {
                when (state.value) {
                    RecordState.Recording -> {
                        val read = record.read(buffer, 0, buffer.size)
                        // A negative read is an error code and is retried after 10 ms; a read of
                        // zero bytes only yields before reading again.
                        if (read <= 0) {
                            if (read < 0) delay(READ_RETRY_MS) else yield()
                            continue
                        }
                        // Paused or stopped during a blocking read: that chunk is dropped.
                        if (state.value != RecordState.Recording) continue
                        val chunk = buffer.copyOf(read)
                        // The same chunk array goes to PCM collectors and to the encoder, which
                        // only reads from it.
                        pcmFlow.tryEmit(chunk)
                        amplitudeFlow.tryEmit(peak(chunk))
                        // Encoding runs inline on the capture coroutine, so the next read waits
                        // until this chunk is encoded.
                        if (config.encodedOutputEnabled) encode(chunk, recordingId)
                    }
                    RecordState.Paused -> {
                        // Stopping the AudioRecord, rather than just skipping reads, keeps paused
                        // audio out of both the flows and the segments.
                        record.stop()
                        // Suspends without polling until resume, stop or cancel changes the state.
                        state.first { it != RecordState.Paused }
                        // After stop or cancel the record is left stopped, and the next turn of
                        // the loop returns.
                        if (state.value == RecordState.Recording) record.startRecording()
                    }
                    else -> return
                }
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown. Any other error is only logged, and capture ends without
            // changing the state, so stop or cancel still finds a finished job to join.
            if (error is CancellationException) throw error
            log("capture failed", error)
        } finally {
            // runCatching keeps a failing stop from skipping release, which frees the native
            // recorder.
            runCatching { record.stop() }
            record.release()
        }
    }

    /** Splits the chunk at segment boundaries so each segment holds exactly segmentDurationMs. */
    private suspend fun encode(chunk: ByteArray, recordingId: String) {
        // Limit in bytes: a segmentDurationMs of 60 000 gives 1 920 000, which is 600 chunks of 3
        // 200 bytes.
        val limit = config.segmentDurationMs * BYTES_PER_MS
        var offset = 0
        while (offset < chunk.size) {
            // A new writer takes the next index and starts at the total bytes recorded so far,
            // which later becomes its start time.
            val writer = segment ?: AacSegmentWriter(nextIndex, segmentFile(recordingId, nextIndex), recordedBytes)
                .also { segment = it; nextIndex++ }
            // Worked case: a writer at 1 918 400 of a 1 920 000 limit and a 3 200-byte chunk give
            // 1 600 bytes here. The segment then closes, and the next pass opens a new one for the
            // other 1 600.
            val length = minOf(limit - writer.bytes, (chunk.size - offset).toLong()).toInt()
            writer.write(chunk, offset, length)
            recordedBytes += length
            offset += length
            // Closing inside the loop keeps each segment's byte count at or below the limit.
            if (writer.bytes >= limit) closeSegment(recordingId)
        }
    }

    /** Finishes the open segment, lists it in the manifest and emits it; an empty file is dropped. */
    private suspend fun closeSegment(recordingId: String) {
        // The writer is taken out of the field first, so a failure below cannot leave it to be
        // finished twice.
        val writer = segment ?: return
        segment = null
        // recordedBytes is not rolled back, so the next segment's start time still follows the
        // dropped audio; this leaves a gap in time but not in index.
        if (!writer.finish()) {
            writer.file.delete()
            nextIndex = writer.index // no index gap: the uploader holds later segments until every lower index is done
            return
        }
        // Times come from bytes: a startBytes of 1 920 000 plus 1 920 000 bytes written gives 60
        // 000 ms to 120 000 ms.
        val startMs = writer.startBytes / BYTES_PER_MS
        val endMs = (writer.startBytes + writer.bytes) / BYTES_PER_MS
        // A manifest write failure is only logged, and the segment is still emitted, so collectors
        // still receive it.
        runCatching {
            manifestFile(recordingId).appendText("${writer.index}\t$startMs\t$endMs\t${writer.file.name}\n")
        }.onFailure { log("manifest write failed", it) }
        // With collectors present, emit may suspend once 64 replayed and 64 extra values are held;
        // with no collector it never waits.
        segmentFlow.emit(
            Segment(
                id = "$recordingId-${writer.index}",
                recordingId = recordingId,
                index = writer.index,
                path = writer.file.absolutePath,
                startMs = startMs,
                endMs = endMs,
                upload = UploadState.Pending,
                objectKey = null,
            )
        )
    }

    /**
     * mkdirs runs for every new segment, so a deleted folder is recreated. Index 0 has no number
     * and later ones insert it, as in "r1.m4a", then "r1.1.m4a".
     */
    private fun segmentFile(recordingId: String, index: Int): File {
        recordingsDir.mkdirs()
        return File(recordingsDir, if (index == 0) "$recordingId.m4a" else "$recordingId.$index.m4a")
    }

    private fun deleteFiles(recordingId: String) {
        // Escaping makes dots in the id literal, and the full match spares other recordings: for
        // id "rec1" it matches "rec1.m4a" and "rec1.3.m4a" but not "rec10.m4a".
        val segmentName = Regex(Regex.escape(recordingId) + "(\\.\\d+)?\\.m4a")
        recordingsDir.listFiles().orEmpty()
            .filter { it.name == manifestFile(recordingId).name || segmentName.matches(it.name) }
            .forEach { it.delete() }
    }

    private fun peak(pcm: ByteArray): Int {
        var max = 0
        // Samples are little-endian 16-bit: the low byte is masked and the high byte keeps its
        // sign, so bytes 0x00, 0x80 give -32768. An odd trailing byte is skipped.
        for (i in 0 until pcm.size - 1 step 2) {
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            if (sample > max) max = sample else if (-sample > max) max = -sample
        }
        // Negating -32768 gives 32768, which is capped here to keep the documented range.
        return max.coerceAtMost(Short.MAX_VALUE.toInt())
    }

    /**
     * One AAC-LC .m4a file. Encoding errors are logged and stop further encoding of the segment;
     * whatever was muxed before is still finished when possible.
     */
    private class AacSegmentWriter(val index: Int, val file: File, val startBytes: Long) {
        /**
         * Counts every PCM byte accepted, even after the codec has failed, so segment length and
         * times follow the recorded audio.
         */
        var bytes = 0L
            private set
        private var codec: MediaCodec? = null
        private var muxer: MediaMuxer? = null
        private var track = -1
        private var muxerStarted = false
        /**
         * Bytes actually queued to the codec; this drives presentation times, which start at zero
         * in each segment.
         */
        private var queuedBytes = 0L
        private val info = MediaCodec.BufferInfo()

        init {
            // Any setup failure releases the codec, after which write only counts bytes. finish
            // then reports no playable audio unless the muxer had started.
            try {
                muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_BYTES)
                }
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            } catch (error: Exception) {
                fail(error)
            }
        }

        fun write(pcm: ByteArray, offset: Int, length: Int) {
            bytes += length
            // After a failure the codec is null, so only the byte count changes.
            val codec = codec ?: return
            try {
                feed(codec, pcm, offset, length, endOfStream = false)
            } catch (error: Exception) {
                fail(error)
            }
        }

        /** Ends the stream and returns whether the file now holds playable audio. */
        fun finish(): Boolean {
            // An empty end-of-stream buffer flushes the encoder, and the drain it triggers waits
            // until the last output reaches the muxer.
            codec?.let { codec ->
                try {
                    feed(codec, ByteArray(0), 0, 0, endOfStream = true)
                } catch (error: Exception) {
                    fail(error)
                }
            }
            // A muxer that never started has no track; stopping it would throw.
            val stopped = muxerStarted && runCatching { muxer?.stop() }.isSuccess
            abort()
            // The file existing is not enough: stop must have succeeded and the file must be
            // non-empty.
            return stopped && file.length() > 0L
        }

        /**
         * Used by cancel and at the end of finish; it releases resources but does not delete the
         * file.
         */
        fun abort() {
            releaseCodec()
            muxer?.let { runCatching { it.release() } }
            muxer = null
        }

        /**
         * Loops because one input buffer may hold less than the chunk. Each queued piece is
         * followed by a drain, which frees output buffers so more input can go in.
         */
        private fun feed(codec: MediaCodec, pcm: ByteArray, offset: Int, length: Int, endOfStream: Boolean) {
            val end = offset + length
            var position = offset
            var stalls = 0
            while (true) {
                // Waits up to 10 ms for a buffer; with none free it drains output and retries, and
                // throws after 100 stalls, about one second.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) {
                    drain(codec, untilEnd = false)
                    check(++stalls < MAX_STALLS) { "encoder input stalled" }
                    continue
                }
                val buffer = checkNotNull(codec.getInputBuffer(index))
                buffer.clear()
                // At end of stream, a length of 0 makes size 0 and last true at once, so one empty
                // buffer carries the flag.
                val size = minOf(buffer.remaining(), end - position)
                buffer.put(pcm, position, size)
                position += size
                val last = position == end
                val flags = if (last && endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                // Presentation time in microseconds from bytes queued: 3 200 bytes give 100 000
                // µs, which is 100 ms.
                codec.queueInputBuffer(index, 0, size, queuedBytes * 1_000L / BYTES_PER_MS, flags)
                queuedBytes += size
                // After the end-of-stream buffer, this drain blocks until the encoder's last
                // output arrives.
                drain(codec, untilEnd = flags != 0)
                if (last) return
            }
        }

        private fun drain(codec: MediaCodec, untilEnd: Boolean) {
            var waits = 0
            while (true) {
                // Does not wait during normal writes; when draining to the end it waits up to 10
                // ms each time.
                val index = codec.dequeueOutputBuffer(info, if (untilEnd) TIMEOUT_US else 0L)
                when {
                    // The muxer can only start once the encoder reports its output format, so the
                    // track is added here, once per writer.
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val muxer = checkNotNull(muxer)
                        if (!muxerStarted) {
                            track = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                    }
                    // With no output yet, a normal drain returns at once, while an end drain
                    // retries up to 100 times.
                    index < 0 -> if (!untilEnd || ++waits >= MAX_STALLS) return
                    else -> {
                        val output = codec.getOutputBuffer(index)
                        // Codec config buffers, and any output that comes before the muxer starts,
                        // are released without being written.
                        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (output != null && muxerStarted && !isConfig && info.size > 0) {
                            output.position(info.offset)
                            output.limit(info.offset + info.size)
                            checkNotNull(muxer).writeSampleData(track, output, info)
                        }
                        codec.releaseOutputBuffer(index, false)
                        // The end-of-stream output ends the drain.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        /**
         * Only the codec is released; the muxer stays, so finish can still stop it and keep what
         * was already written.
         */
        private fun fail(error: Exception) {
            log("segment $index encoding failed", error)
            releaseCodec()
        }

        private fun releaseCodec() {
            codec?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            codec = null
        }
    }

    private companion object {
        const val TAG = "AndroidAudioRecorder"
        const val RECORDINGS_DIR = "recordings"
        const val MANIFEST_SUFFIX = ".segments.tsv"
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /** 16 000 samples/s * 2 bytes = 32 bytes per millisecond. */
        const val BYTES_PER_MS = 32L

        /** 100 ms of audio. */
        const val CHUNK_BYTES = 3_200
        const val BIT_RATE = 32_000
        /**
         * 10 ms wait for each dequeue, given in microseconds as MediaCodec expects.
         */
        const val TIMEOUT_US = 10_000L
        /**
         * Limits the waits both for encoder input stalls and for end-of-stream drains.
         */
        const val MAX_STALLS = 100
        const val READ_RETRY_MS = 10L

        /** Guarded so a missing android.util.Log cannot break recording. */
        fun log(message: String, error: Throwable) {
            runCatching { Log.w(TAG, message, error) }
        }
    }
}
