package com.meldenor.stream.core.chat

/**
 * Reconnect ladder shared by the chat transports: [attempt] counts drops since the last stable
 * session, [backoffMs] is the wait the next drop gets.
 */
data class ReconnectState(val attempt: Int, val backoffMs: Long)

/** The wait [onDrop] picked, and the attempt number to show while waiting. */
data class ReconnectWait(val waitMs: Long, val attempt: Int)

/** A session held at least this long counts as stable and resets the ladder. */
const val STABLE_SESSION_MS = 60_000L

fun reconnectStart(initialBackoffMs: Long): ReconnectState = ReconnectState(0, initialBackoffMs)

/** Keeps the attempt count of a resumed ladder but waits from [initialBackoffMs] again. */
fun resetBackoff(state: ReconnectState, initialBackoffMs: Long): ReconnectState =
    state.copy(backoffMs = initialBackoffMs)

/**
 * One drop: wait the current backoff (capped at [maxBackoffMs]), count the attempt, and double
 * the backoff for the next drop.
 */
fun onDrop(state: ReconnectState, maxBackoffMs: Long): Pair<ReconnectWait, ReconnectState> {
    val wait = state.backoffMs.coerceIn(0L, maxBackoffMs)
    val attempt = state.attempt + 1
    val next = (wait * 2).coerceIn(1L, maxBackoffMs)
    return ReconnectWait(wait, attempt) to ReconnectState(attempt, next)
}

/**
 * Ladder after a session ends: a session held for [STABLE_SESSION_MS] starts the ladder over,
 * a shorter one keeps the escalated state. When [sessionEnded] is false no close was seen, and
 * [heldMs] runs only to the session's last frame.
 */
fun afterSession(
    state: ReconnectState,
    heldMs: Long,
    sessionEnded: Boolean,
    initialBackoffMs: Long,
): ReconnectState = if (heldMs >= STABLE_SESSION_MS) reconnectStart(initialBackoffMs) else state

/** How long a session stayed connected: 0 when it never connected, never negative. */
fun sessionHeldMs(connectedAt: Long, endAt: Long): Long =
    if (connectedAt == 0L) 0L else (endAt - connectedAt).coerceAtLeast(0L)
