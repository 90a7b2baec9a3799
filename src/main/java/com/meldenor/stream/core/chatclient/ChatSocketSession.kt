package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.onDrop
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sessionHeldMs
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** First wait of the Kick and Twitch reconnect ladders. */
internal const val CHAT_INITIAL_BACKOFF_MS = 2_000L

/** Longest wait of the Kick and Twitch reconnect ladders. */
internal const val CHAT_MAX_BACKOFF_MS = 30_000L

/** RFC 6455 normal closure. */
internal const val NORMAL_CLOSE = 1000

/** Timing of one socket session, measured on the monotonic clock. */
internal class ChatSession {
    /** When the chat subscription took; 0 until then. */
    val connectedAt = AtomicLong(0L)
    val lastFrameAt = AtomicLong(0L)
    /** When a close was observed; -1 while none was. */
    val endAtMs = AtomicLong(-1L)
    val ended = CompletableDeferred<Unit>()

    /** Marks the session connected; true only for the first call. */
    fun markConnected(): Boolean = connectedAt.compareAndSet(0L, SystemClock.elapsedRealtime())
}

/**
 * The reconnect loop of a chat transport: announces Connecting, runs [session] until it ends,
 * then walks the ladder (reported through [onLadderUpdate]) and announces Reconnecting while it
 * waits. [session] returns false when there is nothing to reconnect to.
 */
internal suspend fun ProducerScope<ChatConnectionEvent>.runReconnectLoop(
    tag: String,
    resumeFrom: ReconnectState?,
    onLadderUpdate: ((ReconnectState) -> Unit)?,
    session: suspend (ChatSession) -> Boolean,
) {
    var reconnect = resumeFrom?.let { resetBackoff(it, CHAT_INITIAL_BACKOFF_MS) } ?: reconnectStart(CHAT_INITIAL_BACKOFF_MS)
    while (isActive) {
        sendOrLog(tag, ChatConnectionEvent.Status(ChatStatus.Connecting))
        val current = ChatSession()
        val again = try {
            session(current)
        } finally {
            // Runs on cancellation too, so a collector that leaves still gets the ladder.
            val endAt = current.endAtMs.get()
            val sessionEnded = endAt != -1L
            reconnect = afterSession(
                reconnect,
                sessionHeldMs(current.connectedAt.get(), if (sessionEnded) endAt else current.lastFrameAt.get()),
                sessionEnded,
                CHAT_INITIAL_BACKOFF_MS,
            )
            invokeLadderUpdate(tag, onLadderUpdate, reconnect)
        }
        if (!again || !isActive) break
        val (wait, next) = onDrop(reconnect, CHAT_MAX_BACKOFF_MS)
        reconnect = next
        invokeLadderUpdate(tag, onLadderUpdate, reconnect)
        sendOrLog(tag, ChatConnectionEvent.Status(ChatStatus.Reconnecting(wait.attempt)))
        delay(wait.waitMs)
    }
}

/**
 * Opens a websocket to [url] and suspends until it ends (closed by either side or failed).
 * Leaving early, by cancellation, closes it. Frames go to [onText]; [onOpen] runs once connected.
 */
internal suspend fun runSocket(
    client: OkHttpClient,
    url: String,
    session: ChatSession,
    onOpen: (WebSocket) -> Unit,
    onText: (WebSocket, String) -> Unit,
) {
    val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) {
            session.lastFrameAt.set(SystemClock.elapsedRealtime())
            onText(webSocket, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            markEndObserved(session.endAtMs)
            webSocket.close(NORMAL_CLOSE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            markEndObserved(session.endAtMs)
            session.ended.complete(Unit)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session.ended.complete(Unit)
        }
    }
    val pinging = client.newBuilder().pingInterval(CHAT_WS_PING_INTERVAL_SEC, TimeUnit.SECONDS).build()
    val ws = pinging.newWebSocket(Request.Builder().url(url).build(), listener)
    try {
        session.ended.await()
    } finally {
        ws.close(NORMAL_CLOSE, null)
    }
}
