package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import android.util.Log
import com.meldenor.stream.core.chat.ReconnectState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.ProducerScope

/**
 * Active WebSocket ping interval, in seconds.
 */
internal const val CHAT_WS_PING_INTERVAL_SEC = 20L

/** Capacity of the bounded [ChatConnectionEvent] buffer. */
internal const val CHAT_EVENT_BUFFER_CAPACITY = 1024

/** Records the first end observation time; later calls leave it unchanged. */
internal fun markEndObserved(endAtMs: AtomicLong) {
    // -1 means not yet observed, so only the first caller can set it. The monotonic clock ignores
    // wall-clock changes.
    endAtMs.compareAndSet(-1L, SystemClock.elapsedRealtime())
}

/**
 * Sends [event] onto the bounded channel without suspending, logging when the event is dropped
 * because the buffer is full. Failures on an already closed channel are not logged.
 */
internal fun ProducerScope<ChatConnectionEvent>.sendOrLog(tag: String, event: ChatConnectionEvent) {
    val result = trySend(event)
    // trySend fails both when the buffer is full and when the channel is closed. Only the full
    // case is worth a warning.
    if (result.isFailure && !result.isClosed) {
        Log.w(tag, "chat event dropped (bounded buffer full): ${describeForLog(event)}")
    }
}

/**
 * Only the type and a count are logged, never message text.
 */
private fun describeForLog(event: ChatConnectionEvent): String = when (event) {
    is ChatConnectionEvent.Status -> "Status(${event.status})"
    is ChatConnectionEvent.Line -> "Line"
    is ChatConnectionEvent.Lines -> "Lines(${event.messages.size})"
    is ChatConnectionEvent.Subscribed -> "Subscribed"
    is ChatConnectionEvent.ChannelId -> "ChannelId"
    is ChatConnectionEvent.Removed -> "Removed"
}

/**
 * Invokes a reconnect-ladder sink, logging instead of rethrowing any failure in the callback.
 * Cancellation still propagates.
 */
internal fun invokeLadderUpdate(
    tag: String,
    onLadderUpdate: ((ReconnectState) -> Unit)?,
    state: ReconnectState,
) {
    if (onLadderUpdate == null) return
    try {
        onLadderUpdate.invoke(state)
    } catch (t: CancellationException) {
        throw t
    } catch (t: Throwable) {
        Log.w(tag, "onLadderUpdate callback threw", t)
    }
}
