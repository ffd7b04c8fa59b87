/*
 * Hilt module in the singleton component that turns the build's ASR settings into configured
 * OkHttp clients and maps the pipeline's interfaces onto their Android, Room and HTTP
 * implementations. Only the audio recorder and the segment uploader are scoped here. Every other
 * provider runs again for each injection, so each consumer gets its own transcriber, recognizer
 * and title generator. Both policies are switched on unconditionally.
 */
package com.norratra.app.di

import android.content.Context
import com.norratra.BuildConfig
import com.norratra.app.recording.AndroidRecordingSegmentsProvider
import com.norratra.app.recording.AsrRuntimeConfig
import com.norratra.app.recording.AudioFocusController
import com.norratra.app.recording.AudioFocusGateway
import com.norratra.app.recording.AudioManagerFocusGateway
import com.norratra.app.recording.RecordedRecognitionPolicy
import com.norratra.app.recording.RecorderAudioFocusController
import com.norratra.app.recording.RecordingSegmentStore
import com.norratra.app.recording.RecordingSegmentsProvider
import com.norratra.app.recording.RoomRecordingSegmentStore
import com.norratra.app.recording.SegmentUploadPolicy
import com.norratra.core.asr.OkHttpRealtimeTranscriber
import com.norratra.core.asr.OkHttpRecordedRecognizer
import com.norratra.core.asr.OkHttpTitleGenerator
import com.norratra.core.model.RealtimeTranscriber
import com.norratra.core.model.RecordedRecognizer
import com.norratra.core.model.Recorder
import com.norratra.core.model.SegmentUploader
import com.norratra.core.model.TitleGenerator
import com.norratra.core.recorder.AndroidAudioRecorder
import com.norratra.core.uploader.HttpSegmentUploader
import com.norratra.core.uploader.UploaderConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Singleton

/**
 * Binds the ports that the recording pipeline and the screens ask for to the real classes. The ASR
 * server is reached through the build's settings (MS_ASR_WSS_URL, MS_ASR_HTTP_URL, MS_ASR_TOKEN).
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * These are custom getters, not stored values, so each read calls fromBuildConfig again;
     * provideSegmentUploader reads httpAsr twice and so builds two configs from the same
     * constants.
     */
    private val realtimeAsr get() = AsrRuntimeConfig.fromBuildConfig(BuildConfig.MS_ASR_WSS_URL, BuildConfig.MS_ASR_TOKEN)
    private val httpAsr get() = AsrRuntimeConfig.fromBuildConfig(BuildConfig.MS_ASR_HTTP_URL, BuildConfig.MS_ASR_TOKEN)

    /** One recorder: the one the screens drive is the one whose segments the provider reads. */
    @Provides
    @Singleton
    fun provideAudioRecorder(@ApplicationContext context: Context): AndroidAudioRecorder = AndroidAudioRecorder(context)

    /**
     * Hands out the same singleton AndroidAudioRecorder, so code that asks for Recorder drives the
     * very recorder whose manifest AndroidRecordingSegmentsProvider reads.
     */
    @Provides
    fun provideRecorder(recorder: AndroidAudioRecorder): Recorder = recorder

    /**
     * Unscoped: every injection opens a new transcriber against the endpoint from MS_ASR_WSS_URL.
     */
    @Provides
    fun provideRealtimeTranscriber(): RealtimeTranscriber =
        realtimeAsr.let { OkHttpRealtimeTranscriber(endpointUrl = it.endpointUrl, serverToken = it.serverToken) }

    /**
     * The recorded recognizer and the title generator share the HTTP endpoint and token, and each
     * injection gets a fresh instance.
     */
    @Provides
    fun provideRecordedRecognizer(): RecordedRecognizer =
        httpAsr.let { OkHttpRecordedRecognizer(baseUrl = it.endpointUrl, serverToken = it.serverToken) }

    @Provides
    fun provideTitleGenerator(): TitleGenerator = httpAsr.let { OkHttpTitleGenerator(it.endpointUrl, it.serverToken) }

    /** Singleton: its queue and checkpoint file outlive each recording. */
    @Provides
    @Singleton
    fun provideSegmentUploader(@ApplicationContext context: Context): SegmentUploader =
        HttpSegmentUploader(
            UploaderConfig(
                baseUrl = httpAsr.endpointUrl,
                serverToken = httpAsr.serverToken,
                checkpointFile = File(context.filesDir, "upload-checkpoint.tsv"),
            )
        )

    /**
     * Gives a fresh policy per injection with the flag fixed to true, so turning uploads off means
     * editing this value.
     */
    @Provides
    fun provideSegmentUploadPolicy() = SegmentUploadPolicy(enabled = true)

    @Provides
    fun provideRecordedRecognitionPolicy() = RecordedRecognitionPolicy(enabled = true)

    /**
     * These bindings only expose constructor-injected classes under their interfaces; the provider
     * methods add no scope, so any sharing depends on the classes' own annotations.
     */
    @Provides
    fun provideSegmentStore(store: RoomRecordingSegmentStore): RecordingSegmentStore = store

    @Provides
    fun provideSegmentsProvider(provider: AndroidRecordingSegmentsProvider): RecordingSegmentsProvider = provider

    @Provides
    fun provideAudioFocusController(controller: RecorderAudioFocusController): AudioFocusController = controller

    @Provides
    fun provideAudioFocusGateway(gateway: AudioManagerFocusGateway): AudioFocusGateway = gateway
}
