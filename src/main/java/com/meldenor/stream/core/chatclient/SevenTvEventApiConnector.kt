package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import android.util.Log
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_PROBE_URL
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_URL
import com.meldenor.stream.core.chat.SevenTvEventApiOp
import com.meldenor.stream.core.chat.SevenTvPaint
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sessionHeldMs
import com.meldenor.stream.core.chat.sevenTvActivePaint
import com.meldenor.stream.core.chat.sevenTvAbnormalCloseDelayMs
import com.meldenor.stream.core.chat.sevenTvGracefulCloseDelayMs
import com.meldenor.stream.core.chat.sevenTvNextReconnectStep
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Connects to the 7TV EventAPI (`wss://events.7tv.io/v3`) and surfaces user-namepaint updates
 * as a [SevenTvNamepaintEvent] stream: connection status changes, plus a
 * [SevenTvNamepaintEvent.PaintChanged] every time a user's active paint changes.
 * Reconnects with backoff.
 */
class SevenTvEventApiConnector(
    private val client: OkHttpClient,
    private val eventApiUrl: String = SEVENTV_EVENTAPI_URL,
    private val probeUrl: String = SEVENTV_EVENTAPI_PROBE_URL,
) {

    // Paint state accumulated from dispatch frames — reset only when the tracked
    // (platform, userId) target changes between [connect] calls.
    private val state = AtomicReference(SevenTvPaintState())
    private val currentTarget = AtomicReference<Pair<String, String>?>(null)

    /** The user's active paint, from whatever cosmetics have been seen so far. */
    fun activePaint(username: String): SevenTvPaint? {
        // Read once so both maps come from the same published state.
        val snapshot = state.get()
        return sevenTvActivePaint(snapshot.cosmetics, snapshot.userCosmetics, username)
    }

    fun connect(
        platformUserId: String,
        platform: String,
        resumeFrom: ReconnectState? = null,
        onLadderUpdate: ((ReconnectState) -> Unit)? = null,
    ): Flow<SevenTvNamepaintEvent> = callbackFlow {
        // Liveness watchdog: the server heartbeats with op 2, so a socket silent past
        // 3 intervals (plus slack) is closed and the reconnect ladder takes over.
        fun armWatchdog(
            watchdogJob: AtomicReference<Job?>,
            scope: ProducerScope<SevenTvNamepaintEvent>,
            ws: WebSocket,
            intervalMs: Long,
        ) {
            // Each call swaps in a new timer and cancels the previous one, so only the deadline
            // from the latest hello or heartbeat can close the socket.
            watchdogJob.getAndSet(
                scope.launch {
                    // With a 25000 ms interval the socket is closed after 25000 * 3 + 1000 = 76000
                    // ms without a heartbeat.
                    delay(intervalMs * HEARTBEAT_WATCHDOG_MULTIPLIER + HEARTBEAT_WATCHDOG_SLACK_MS)
                    ws.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
                },
            )?.cancel()
        }

        val target = platform to platformUserId
        // Pair equality compares platform and userId by value; the first connect sees null and
        // always resets.
        if (currentTarget.getAndSet(target) != target) {
            // Only reset the paint state when the tracked (platform, userId) target changed,
            // so repeated connects to the same target keep the accumulated cosmetics.
            state.set(SevenTvPaintState())
        }
        // A given resumeFrom continues that ladder through resetBackoff; otherwise a fresh ladder
        // starts at INITIAL_BACKOFF_MS (2 s).
        var reconnect = resumeFrom?.let { resetBackoff(it, SevenTvEventApiConnector.INITIAL_BACKOFF_MS) } ?: reconnectStart(SevenTvEventApiConnector.INITIAL_BACKOFF_MS)
        var webSocket: WebSocket? = null
        // Consecutive busy-loop reconnect count, fed into [sevenTvNextReconnectStep].
        var consecutiveBusyLoopReconnects = 0

        try {
            while (isActive) {
                sendOrLogPaint(SevenTvNamepaintEvent.Status(ChatStatus.Connecting))

                // Per-session flags, recreated for every connection attempt.
                val helloReceived = AtomicBoolean(false)
                // Time of the last frame seen this session.
                val lastFrameAt = AtomicLong(0L)
                // Time of the last op-5 ack — when the subscriptions became active. Zero until then.
                val connectedAt = AtomicLong(0L)
                // Time the session end was observed by a close callback. -1 = no close observed.
                val endAtMs = AtomicLong(-1L)
                // Makes Connected go out at most once per session.
                val connectedAnnounced = AtomicBoolean(false)
                val serverCloseCode = AtomicReference<Int?>(null)
                val helloTimer = AtomicReference<Job?>(null)
                val watchdog = AtomicReference<Job?>(null)
                var heartbeatIntervalMs: Long? = null
                var pendingSubscribeAcks = 0

                // Completes with the close code, or null on a failure without one.
                val sessionClosed = CompletableDeferred<Int?>()

                val listener = object : WebSocketListener() {
                    override fun onMessage(ws: WebSocket, text: String) {
                        // Stamped before parsing, so frames that are not valid JSON still count as
                        // liveness.
                        lastFrameAt.set(SystemClock.elapsedRealtime())
                        val frame = try {
                            JSONObject(text)
                        } catch (e: JSONException) {
                            return
                        }
                        when (frame.optInt("op", -1)) {
                            // Dispatch
                            SevenTvEventApiOp.DISPATCH -> {
                                val body = frame.optJSONObject("d") ?: return
                                val current = state.get()
                                // Apply this frame's dispatch to copies of the current snapshot,
                                // then publish them back.
                                val cosmetics = current.cosmetics.toMutableMap()
                                // The lists are copied too, so this dispatch never mutates the
                                // snapshot that activePaint readers may still hold.
                                val userCosmetics = current.userCosmetics.mapValuesTo(mutableMapOf()) { it.value.toMutableList() }
                                val changedUsernames = applySevenTvDispatch(
                                    cosmetics,
                                    userCosmetics,
                                    body.optString("type", ""),
                                    body.optJSONObject("body"),
                                    platform,
                                )
                                // Published before the PaintChanged events so activePaint below
                                // already sees this frame's changes.
                                state.set(SevenTvPaintState(cosmetics, userCosmetics))
                                changedUsernames.forEach { username ->
                                    sendOrLogPaint(SevenTvNamepaintEvent.PaintChanged(username, activePaint(username)))
                                }
                            }
                            // Hello
                            SevenTvEventApiOp.HELLO -> {
                                helloReceived.set(true)
                                helloTimer.get()?.cancel()
                                // A missing or non-positive interval leaves this null; no watchdog
                                // is armed and op 2 frames then do nothing.
                                heartbeatIntervalMs = frame.optJSONObject("d")
                                    ?.optLong("heartbeat_interval", -1L)?.takeIf { it > 0 }
                                heartbeatIntervalMs?.let { armWatchdog(watchdog, this@callbackFlow, ws, it) }
                                // Reset before counting so a repeated hello re-subscribes without
                                // stale acks left over.
                                pendingSubscribeAcks = 0
                                SUBSCRIBE_TYPES.forEach { type ->
                                    pendingSubscribeAcks++
                                    ws.send(subscribeFrame(type, platformUserId, platform).toString())
                                }
                            }
                            // Heartbeat
                            SevenTvEventApiOp.HEARTBEAT -> heartbeatIntervalMs?.let { armWatchdog(watchdog, this@callbackFlow, ws, it) }
                            // Ack: once every subscribe is acknowledged the session counts as connected.
                            SevenTvEventApiOp.ACK -> {
                                // Acks beyond the subscribes sent are ignored, so the count never
                                // goes negative.
                                if (pendingSubscribeAcks > 0) {
                                    pendingSubscribeAcks--
                                    if (pendingSubscribeAcks == 0) {
                                        // Keeps the first ack-complete time for this session.
                                        connectedAt.compareAndSet(0L, SystemClock.elapsedRealtime())
                                        if (connectedAnnounced.compareAndSet(false, true)) {
                                            sendOrLogPaint(SevenTvNamepaintEvent.Status(ChatStatus.Connected))
                                        }
                                    }
                                }
                            }
                            // Reconnect, error, end of stream
                            SevenTvEventApiOp.RECONNECT, SevenTvEventApiOp.ERROR, SevenTvEventApiOp.END_OF_STREAM -> ws.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
                        }
                    }

                    // Record the server's code, then answer its close so the handshake finishes
                    // and onClosed fires.
                    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                        markEndObserved(endAtMs)
                        serverCloseCode.set(code)
                        ws.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
                    }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        markEndObserved(endAtMs)
                        // The server's code from onClosing takes precedence over the code reported
                        // here.
                        sessionClosed.complete(serverCloseCode.get() ?: code)
                    }
                    // endAtMs is not set here, so a failed session is measured to its last frame
                    // instead.
                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        // No close code is available for a failure; null marks it abnormal.
                        sessionClosed.complete(null)
                    }
                }

                val ws = client.newWebSocket(Request.Builder().url(eventApiUrl).build(), listener)
                webSocket = ws
                // Closes the socket when no hello arrives in time.
                helloTimer.set(
                    launch {
                        delay(SEVENTV_HELLO_TIMEOUT_MS)
                        if (!helloReceived.get()) {
                            ws.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
                        }
                    },
                )

                // The finally block also runs when the collector cancels while awaiting, so the
                // ladder is still updated and the socket closed.
                val thisSessionCode: Int? = try {
                    sessionClosed.await()
                } finally {
                    watchdog.get()?.cancel()
                    helloTimer.get()?.cancel()
                    webSocket?.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
                    webSocket = null

                    val endAt = endAtMs.get()
                    // False after a failure, and the held time is then measured to lastFrameAt.
                    val sessionEnded = endAt != -1L
                    reconnect = afterSession(
                        reconnect,
                        sessionHeldMs(connectedAt.get(), if (sessionEnded) endAt else lastFrameAt.get()),
                        sessionEnded,
                        SevenTvEventApiConnector.INITIAL_BACKOFF_MS,
                    )
                    invokeLadderUpdate(TAG, onLadderUpdate, reconnect)
                }
                // Stops before probing or waiting if the flow was cancelled during the session.
                if (!isActive) break

                // Probe only when the session ended without any close code.
                val delayMs = if (thisSessionCode == null) {
                    // The HTTP probe can take up to SEVENTV_PROBE_TIMEOUT_MS (15 s) before the
                    // backoff wait starts.
                    sevenTvAbnormalCloseDelayMs(probeIndicatesRateLimited())
                } else {
                    sevenTvGracefulCloseDelayMs(thisSessionCode)
                }

                val step = sevenTvNextReconnectStep(
                    delayMs,
                    reconnect,
                    consecutiveBusyLoopReconnects,
                    MAX_BACKOFF_MS,
                )
                reconnect = step.nextReconnect
                consecutiveBusyLoopReconnects = step.nextConsecutiveBusyLoopReconnects
                // Reported a second time so listeners see the ladder after the reconnect step, not
                // only after the session.
                invokeLadderUpdate(TAG, onLadderUpdate, reconnect)
                sendOrLogPaint(SevenTvNamepaintEvent.Status(ChatStatus.Reconnecting(step.displayAttempt)))
                delay(step.waitMs)
            }
        } finally {
            webSocket?.close(SevenTvEventApiConnector.NORMAL_CLOSE, null)
        }
        // callbackFlow requires the block to finish in awaitClose; it is reached only after the
        // loop stops.
        awaitClose { webSocket?.close(SevenTvEventApiConnector.NORMAL_CLOSE, null) }
    }.buffer(CHAT_EVENT_BUFFER_CAPACITY)

    private fun subscribeFrame(type: String, platformUserId: String, platform: String): JSONObject = JSONObject()
        .put("op", SevenTvEventApiOp.SUBSCRIBE)
        .put("t", System.currentTimeMillis())
        .put(
            "d",
            JSONObject()
                .put("type", type)
                .put(
                    "condition",
                    JSONObject()
                        .put("platform", platform)
                        .put("ctx", "channel")
                        .put("id", platformUserId),
                ),
        )

    /** `trySend` + a log line when the event is dropped while the channel is still open. */
    private fun ProducerScope<SevenTvNamepaintEvent>.sendOrLogPaint(event: SevenTvNamepaintEvent) {
        val result = trySend(event)
        // trySend fails when the 1024-slot buffer is full or the channel is closed; only the
        // full-buffer case is logged.
        if (result.isFailure && !result.isClosed) {
            Log.w(TAG, "namepaint event dropped (bounded buffer full)")
        }
    }

    /**
     * Probes the EventAPI over plain HTTP. True when it answers 429 or 503, when the request
     * fails, or when it does not answer within [SEVENTV_PROBE_TIMEOUT_MS].
     */
    private suspend fun probeIndicatesRateLimited(): Boolean =
        withTimeoutOrNull(SEVENTV_PROBE_TIMEOUT_MS) {
            try {
                client.newCall(Request.Builder().url(probeUrl).build()).await().use { response ->
                    response.code == 429 || response.code == 503
                }
            } catch (e: CancellationException) {
                // Rethrown so that the withTimeoutOrNull timeout and outer cancellation are not
                // swallowed by the catch below; a timeout yields null, which maps to true.
                throw e
            } catch (e: Throwable) {
                true
            }
        } ?: true

    companion object {
        private const val TAG = "SevenTvEventApiConnector"
        private const val SEVENTV_PROBE_TIMEOUT_MS = 15_000L
        private const val SEVENTV_HELLO_TIMEOUT_MS = 15_000L
        private const val INITIAL_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val HEARTBEAT_WATCHDOG_MULTIPLIER = 3L
        private const val HEARTBEAT_WATCHDOG_SLACK_MS = 1_000L

        /**
         * RFC 6455 normal closure code.
         */
        private const val NORMAL_CLOSE = 1000

        // Subscription types sent after hello; Connected is announced once every one is acked.
        val SUBSCRIBE_TYPES = listOf("entitlement.*", "cosmetic.*")
    }
}
