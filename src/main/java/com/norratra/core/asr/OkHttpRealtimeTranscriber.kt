/*
 * Streams raw PCM audio to a realtime speech-recognition websocket and republishes its results as
 * draft lines and failure events. connect resets the per-recording state under one shared lock,
 * opens a socket, and suspends until the server confirms the run-task frame sent from the open
 * callback. sendPcm forwards chunks only while that task is confirmed. The OkHttp listener
 * callbacks decode server events and emit them on shared flows. On an unexpected close or failure
 * they schedule a delayed reopen through the retry policy, unless finish was called, the task
 * failed or no recording is active. finish sends a finish-task frame, waits up to a timeout for
 * the terminal signal and then closes the socket.
 */
package com.norratra.core.asr

import com.norratra.core.model.RealtimeTranscriber
import java.io.IOException
import java.util.UUID
import java.util.logging.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The defaults read the endpoint, token and model from environment variables, and a blank model
 * falls back to DEFAULT_MODEL. A blank endpoint is only rejected when connect runs, not at
 * construction.
 */
class OkHttpRealtimeTranscriber(
    private val endpointUrl: String = System.getenv("MS_ASR_WSS_URL").orEmpty(),
    private val serverToken: String? = System.getenv("MS_ASR_TOKEN"),
    private val model: String = System.getenv("MS_ASR_MODEL").orEmpty().ifBlank { DEFAULT_MODEL },
    private val client: OkHttpClient = OkHttpClient(),
    private val retryPolicy: ReconnectPolicy = ReconnectPolicy(),
    private val finishTimeoutMs: Long = 60_000,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val taskIdFactory: () -> String = { UUID.randomUUID().toString() },
) : RealtimeTranscriber {
    // The SupervisorJob keeps one failed emit or reconnect coroutine from cancelling the others
    // launched here.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards every mutable field below, because the listener callbacks run on OkHttp threads while
    // connect, finish and sendPcm run on the caller's threads.
    private val lock = Any()
    private val logger = Logger.getLogger(OkHttpRealtimeTranscriber::class.java.name)
    private val protocol = AsrWebSocketProtocol()
    // Emit suspends only once 64 lines are buffered beyond the slowest subscriber; with no
    // subscriber at all, lines are dropped.
    private val mutableLines = MutableSharedFlow<RealtimeTranscriber.DraftLine>(extraBufferCapacity = 64)
    private val mutableFailures = MutableSharedFlow<AsrTaskFailure>(extraBufferCapacity = 8)

    // A non-null value marks an active recording, and shouldReconnect requires it.
    private var recordingId: String? = null
    private var webSocket: WebSocket? = null
    private var currentTaskId: String? = null
    // Completed by TaskStarted, or failed by a rejected run-task frame, TaskFailed or a failure
    // that will not reconnect; connect awaits it.
    private var openSignal: CompletableDeferred<Unit>? = null
    // Completed by TaskFinished, TaskFailed or a close or failure that will not reconnect; finish
    // waits on it.
    private var terminalSignal: CompletableDeferred<Unit>? = null
    private var finishRequested = false
    private var taskFailed = false
    private var taskReady = false
    // The index passed to the retry policy; it resets to 0 on each successful open and on connect.
    private var reconnectAttempt = 0
    // Set before reconnectJob is assigned, so a second callback arriving in that gap cannot
    // schedule a duplicate reopen.
    private var reconnectScheduled = false
    private var reconnectJob: Job? = null

    override val lines: Flow<RealtimeTranscriber.DraftLine> = mutableLines
    val failures: Flow<AsrTaskFailure> = mutableFailures

    override fun sendPcm(chunk: ByteArray) {
        if (chunk.isEmpty()) return
        // Only the socket is read under the lock, and the send happens outside it. Chunks arriving
        // before TaskStarted, or after finish or a failure, are dropped rather than queued.
        val socket = synchronized(lock) {
            if (finishRequested || taskFailed || !taskReady) null else webSocket
        }
        if (socket == null) {
            logger.fine("Dropping PCM chunk because ASR websocket is not open")
            return
        }
        // OkHttp returns false when the socket is closing or its outgoing buffer is full, and the
        // chunk is then lost.
        val queued = socket.send(chunk.toByteString())
        if (!queued) {
            logger.warning("ASR websocket rejected PCM chunk of ${chunk.size} bytes")
        }
    }

    override suspend fun connect(recordingId: String) {
        require(endpointUrl.isNotBlank()) {
            "ASR WSS endpoint is required. Pass endpointUrl or set MS_ASR_WSS_URL."
        }

        synchronized(lock) {
            this.recordingId = recordingId
            finishRequested = false
            taskFailed = false
            reconnectAttempt = 0
            reconnectScheduled = false
            // Cancels a pending reopen from the previous recording so it cannot open a socket for
            // this one.
            reconnectJob?.cancel()
            currentTaskId = null
            taskReady = false
            openSignal = CompletableDeferred()
            terminalSignal = CompletableDeferred()
        }

        openSocket()
        // If a failure triggers a reconnect, this signal stays pending, so connect keeps waiting
        // across reopens until a task starts or reconnecting stops.
        currentOpenSignal().await()
    }

    override suspend fun finish() {
        val (socket, terminal, taskId) = synchronized(lock) {
            finishRequested = true
            // Clearing the recording makes shouldReconnect false, so the close below cannot
            // trigger a reopen.
            recordingId = null
            reconnectJob?.cancel()
            reconnectJob = null
            reconnectScheduled = false
            Triple(webSocket, currentTerminalSignal(), currentTaskId)
        }

        // With no open socket, finish returns without waiting on the terminal signal.
        if (socket == null) return
        // A null task id means the open callback has not yet sent run-task, so there is no task to
        // finish and the socket is simply closed.
        if (taskId != null) {
            val queued = socket.send(protocol.encodeFinishTask(taskId))
            if (!queued) {
                logger.warning("ASR websocket rejected finish-task frame")
            }
            val finished = withTimeoutOrNull(finishTimeoutMs) {
                terminal.await()
            }
            if (finished == null) {
                logger.warning("Timed out waiting for ASR task-finished after finish-task")
            }
        }
        socket.close(NORMAL_CLOSURE_STATUS, "finish")
        synchronized(lock) {
            // TaskFinished may already have cleared these fields; the identity check also leaves
            // alone any socket opened after this one.
            if (webSocket === socket) {
                webSocket = null
                currentTaskId = null
                taskReady = false
            }
        }
    }

    private fun openSocket() {
        val request = try {
            Request.Builder()
                .url(resolveEndpointUrl())
                .apply {
                    if (!serverToken.isNullOrBlank()) {
                        header(SERVER_TOKEN_HEADER, serverToken)
                    }
                }
                .build()
        } catch (error: RuntimeException) {
            // Failing the open signal before rethrowing means a caller awaiting it is not left
            // suspended when the endpoint cannot be parsed.
            currentOpenSignal().completeExceptionally(error)
            throw error
        }
        logger.fine("Opening ASR websocket")
        // Held across newWebSocket: the open and failure callbacks take the lock too, so they
        // see this socket and the reset task state, not the ones before it.
        synchronized(lock) {
            webSocket = client.newWebSocket(request, Listener())
            currentTaskId = null
            taskReady = false
        }
    }

    private fun handleOpen(socket: WebSocket) {
        // A fresh task id is made for every open, reconnects included.
        val taskId = taskIdFactory()
        val queued = socket.send(
            protocol.encodeRunTask(
                taskId = taskId,
                model = model,
                format = FORMAT,
                sampleRate = SAMPLE_RATE,
                languageHints = LANGUAGE_HINTS,
            ),
        )
        // Failing the open signal here makes any later complete on it a no-op, so a connect
        // already waiting sees this error even if a reopen later succeeds.
        if (!queued) {
            val error = IOException("ASR websocket rejected run-task frame")
            currentOpenSignal().completeExceptionally(error)
            scheduleReconnect("run-task send failed")
            return
        }
        synchronized(lock) {
            webSocket = socket
            currentTaskId = taskId
            // Stays false until the server answers with TaskStarted.
            taskReady = false
            // A successful open restarts the backoff, so the next drop uses the first delay again.
            reconnectAttempt = 0
            reconnectScheduled = false
        }
        logger.fine("ASR websocket opened with task_id=$taskId")
    }

    private fun handleTextMessage(socket: WebSocket, text: String) {
        // Events from a socket that has since been replaced or cleared are ignored.
        if (!isCurrentSocket(socket)) return
        when (val event = protocol.decodeServerEvent(text)) {
            AsrServerEvent.TaskStarted -> {
                logger.fine("ASR task started")
                synchronized(lock) {
                    if (webSocket === socket) {
                        taskReady = true
                    }
                }
                // Completing an already completed signal does nothing, so a TaskStarted after a
                // reopen does not affect connect.
                currentOpenSignal().complete(Unit)
            }
            is AsrServerEvent.ResultGenerated -> {
                // Emitting in a coroutine keeps the OkHttp reader thread from suspending when a
                // subscriber lags; starting it undispatched keeps lines in arrival order.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    mutableLines.emit(
                        RealtimeTranscriber.DraftLine(
                            text = event.text,
                            isFinal = event.isFinal,
                            startMs = event.beginMs,
                            endMs = event.endMs,
                        ),
                    )
                }
            }
            AsrServerEvent.TaskFinished -> {
                logger.fine("ASR task finished")
                synchronized(lock) {
                    // The server ending the task ends the session, so setting this flag stops the
                    // close that follows from scheduling a reopen.
                    finishRequested = true
                    recordingId = null
                    reconnectJob?.cancel()
                    reconnectJob = null
                    reconnectScheduled = false
                    if (webSocket === socket) {
                        webSocket = null
                    }
                    currentTaskId = null
                    taskReady = false
                }
                completeTerminalSignal()
                socket.close(NORMAL_CLOSURE_STATUS, "task finished")
            }
            is AsrServerEvent.TaskFailed -> {
                logger.warning("ASR task failed: ${event.message}")
                synchronized(lock) {
                    // Blocks sendPcm and reconnects until the next connect resets the flag.
                    taskFailed = true
                    recordingId = null
                    reconnectJob?.cancel()
                    reconnectJob = null
                    reconnectScheduled = false
                    if (webSocket === socket) {
                        webSocket = null
                    }
                    currentTaskId = null
                    taskReady = false
                }
                // A connect still waiting for TaskStarted throws this error.
                currentOpenSignal().completeExceptionally(IOException(event.message))
                scope.launch {
                    mutableFailures.emit(AsrTaskFailure(event.message, event.code))
                }
                completeTerminalSignal()
                socket.close(NORMAL_CLOSURE_STATUS, "task failed")
            }
            AsrServerEvent.Unknown -> {
                logger.fine("Ignoring unknown ASR websocket event")
            }
        }
    }

    private fun handleFailure(socket: WebSocket, error: Throwable) {
        if (!isCurrentSocket(socket)) return
        logger.warning("ASR websocket failure: ${error.message}")
        // Clearing the state first means sendPcm drops chunks at once, before the reconnect
        // decision.
        clearSocketState(socket)
        if (!shouldReconnect()) {
            completeTerminalSignal()
            // With no reconnect coming, a pending connect fails instead of waiting forever.
            currentOpenSignal().completeExceptionally(error)
            return
        }
        // The open signal is left pending here, so a waiting connect is resolved by the reopened
        // socket.
        scheduleReconnect(error.message ?: error::class.java.simpleName)
    }

    private fun handleClosed(socket: WebSocket, code: Int, reason: String) {
        // A late close of a socket that has since been replaced must not reconnect over the new one.
        if (!isCurrentSocket(socket)) return
        // After finish or TaskFinished this usually finds the socket already cleared and returns
        // early through the check above.
        clearSocketState(socket)
        if (!shouldReconnect()) {
            completeTerminalSignal()
            return
        }
        scheduleReconnect("closed code=$code reason=$reason")
    }

    private fun isCurrentSocket(socket: WebSocket): Boolean {
        return synchronized(lock) {
            webSocket === socket
        }
    }

    private fun clearSocketState(socket: WebSocket) {
        synchronized(lock) {
            if (webSocket === socket) {
                webSocket = null
                currentTaskId = null
                taskReady = false
            }
        }
    }

    private fun shouldReconnect(): Boolean {
        return synchronized(lock) {
            // Re-read by the delayed job, so a finish or failure during the delay cancels the
            // reopen.
            !finishRequested && !taskFailed && recordingId != null
        }
    }

    private fun scheduleReconnect(reason: String) {
        val delayMs: Long
        synchronized(lock) {
            // Checked under the same lock as the flag updates, so a concurrent finish cannot slip
            // in between the check and the scheduling.
            if (finishRequested || taskFailed || recordingId == null) return
            if (reconnectScheduled || reconnectJob?.isActive == true) return
            reconnectScheduled = true
            // For example, the first drop waits delayForAttempt(0) and a second drop without a
            // successful open in between waits delayForAttempt(1).
            delayMs = retryPolicy.delayForAttempt(reconnectAttempt)
            reconnectAttempt += 1
        }
        logger.warning("ASR websocket disconnected ($reason); reconnecting in ${delayMs}ms")
        val job = scope.launch {
            delay(delayMs)
            // Both fields are cleared before shouldReconnect is re-checked, so a failure of the
            // reopened socket can schedule the next attempt.
            synchronized(lock) {
                reconnectScheduled = false
                reconnectJob = null
            }
            if (shouldReconnect()) {
                openSocket()
            }
        }
        synchronized(lock) {
            // Assigned after launch. If the job has already completed, the isActive guard above
            // treats it as idle.
            reconnectJob = job
        }
    }

    private fun currentOpenSignal(): CompletableDeferred<Unit> {
        return synchronized(lock) {
            requireNotNull(openSignal) {
                "connect must be called before opening ASR websocket"
            }
        }
    }

    private fun currentTerminalSignal(): CompletableDeferred<Unit> {
        // Reads without taking the lock; its only caller, finish, already holds it.
        return requireNotNull(terminalSignal) {
            "connect must be called before finishing ASR websocket"
        }
    }

    private fun completeTerminalSignal() {
        synchronized(lock) {
            // The field is read under the lock but completed outside it. Completing it more than
            // once is harmless, so several terminal paths can all call this.
            terminalSignal
        }?.complete(Unit)
    }

    private fun resolveEndpointUrl(): String {
        val raw = endpointUrl.trim()
        // The token is also sent as a header in openSocket. It is added here only when the URL
        // does not already carry a server_token parameter.
        if (serverToken.isNullOrBlank() || raw.contains("server_token=")) {
            return raw
        }
        // HttpUrl only parses http(s), so the websocket scheme is swapped for the query edit and restored afterwards.
        val httpCompatible = toHttpCompatibleUrl(raw)
        val resolved = httpCompatible
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("server_token", serverToken)
            .build()
            .toString()
        return toOriginalWebSocketScheme(resolved, raw)
    }

    // Other schemes pass through unchanged; toHttpUrl rejects anything but http(s) with an
    // exception, which openSocket catches.
    private fun toHttpCompatibleUrl(url: String): String = when {
        url.startsWith("ws://") -> "http://" + url.removePrefix("ws://")
        url.startsWith("wss://") -> "https://" + url.removePrefix("wss://")
        else -> url
    }

    private fun toOriginalWebSocketScheme(url: String, original: String): String = when {
        original.startsWith("ws://") -> url.replaceFirst("http://", "ws://")
        original.startsWith("wss://") -> url.replaceFirst("https://", "wss://")
        else -> url
    }

    // An inner class, so its callbacks reach the shared state. Each callback passes its own
    // socket, which lets stale sockets be filtered out.
    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            handleOpen(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                handleTextMessage(webSocket, text)
            } catch (error: RuntimeException) {
                logger.warning("Invalid ASR websocket frame: ${error.message}")
                scope.launch {
                    mutableFailures.emit(AsrTaskFailure("Invalid ASR websocket frame: ${error.message}"))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            logger.fine("Ignoring unexpected ASR binary response of ${bytes.size} bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the server's close code to complete the closing handshake, after which
            // onClosed runs.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleClosed(webSocket, code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleFailure(webSocket, t)
        }
    }

    private companion object {
        const val DEFAULT_MODEL = "fun-asr-realtime"
        /**
         * The PCM passed to sendPcm is expected at this rate, since the run-task frame declares it
         * to the server.
         */
        const val SAMPLE_RATE = 16_000
        const val FORMAT = "pcm"
        const val SERVER_TOKEN_HEADER = "X-ASR-Server-Token"
        /**
         * 1000 is the websocket normal-closure code.
         */
        const val NORMAL_CLOSURE_STATUS = 1_000
        val LANGUAGE_HINTS = listOf("zh")
    }
}
