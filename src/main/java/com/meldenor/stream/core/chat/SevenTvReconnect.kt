package com.meldenor.stream.core.chat

import kotlin.random.Random

/**
 * Pure close-code and reconnect-policy logic for the 7TV EventAPI WebSocket client.
 */

/** The EventAPI URL used for the HTTP reachability probe. */
const val SEVENTV_EVENTAPI_PROBE_URL = "https://events.7tv.io/v3"

/** Base and jitter of the wait after a rate-limit or maintenance close. */
private const val SEVENTV_MAINTENANCE_BASE_MS = 70_000L
/**
 * With u in [0, 1), the wait ranges from 60,000 to 80,000 ms, which is always above the busy-loop
 * floor.
 */
private const val SEVENTV_MAINTENANCE_JITTER_MS = 10_000L

/**
 * Delay after an abnormal (1006) close: the rate-limit wait when
 * [probeIndicatesRateLimited] is true, otherwise a shorter jittered delay.
 */
fun sevenTvAbnormalCloseDelayMs(
    probeIndicatesRateLimited: Boolean,
    random: () -> Double = { Random.nextDouble() },
): Long = if (probeIndicatesRateLimited) {
    sevenTvJitteredDelayMs(SEVENTV_MAINTENANCE_BASE_MS, SEVENTV_MAINTENANCE_JITTER_MS, random)
} else {
    // Ranges from 10,000 to 30,000 ms; for example, u = 0.25 gives 25,000.
    sevenTvJitteredDelayMs(20_000L, 10_000L, random)
}

/**
 * `base + jitter * (1 − 2u)` with `u` taken from [random]. Tests pass a deterministic [random].
 */
fun sevenTvJitteredDelayMs(
    baseMs: Long,
    jitterMs: Long,
    random: () -> Double = { Random.nextDouble() },
): Long = (baseMs + jitterMs * (1 - 2 * random())).toLong()

/**
 * Delay for a graceful close code: 0 for 4000/4006, the jittered rate-limit wait
 * for 4005/4007, and `null` for any other code.
 */
fun sevenTvGracefulCloseDelayMs(
    closeCode: Int,
    random: () -> Double = { Random.nextDouble() },
): Long? = when (closeCode) {
    // A zero delay falls below the busy-loop floor, so these codes are capped by the
    // consecutive-reconnect limit.
    SevenTvWsCloseCode.SERVER_ERROR,
    SevenTvWsCloseCode.RESTART,
    -> 0L
    SevenTvWsCloseCode.RATE_LIMITED,
    SevenTvWsCloseCode.MAINTENANCE,
    -> sevenTvJitteredDelayMs(
        SEVENTV_MAINTENANCE_BASE_MS,
        SEVENTV_MAINTENANCE_JITTER_MS,
        random,
    )
    else -> null
}

/**
 * Picks the next reconnect wait. Without a graceful delay the normal backoff
 * ([onDrop]) applies and the busy-loop counter resets. A graceful delay below
 * [SEVENTV_GRACEFUL_BUSY_LOOP_FLOOR_MS] is used as is while fewer than
 * [SEVENTV_MAX_CONSECUTIVE_GRACEFUL_RECONNECTS] such reconnects happened in a
 * row, after that the backoff wait is used; either way the counter grows.
 * Any longer graceful delay is a server-policy wait that keeps the reconnect state.
 */
internal fun sevenTvNextReconnectStep(
    gracefulDelayMs: Long?,
    reconnect: ReconnectState,
    consecutiveBusyLoopReconnects: Int,
    maxBackoffMs: Long,
): SevenTvReconnectStep {
    // No graceful delay means normal backoff, and any busy-loop run ends here.
    if (gracefulDelayMs == null) {
        val (nextWait, nextReconnect) = onDrop(reconnect, maxBackoffMs)
        return SevenTvReconnectStep(
            waitMs = nextWait.waitMs,
            displayAttempt = nextWait.attempt,
            nextReconnect = nextReconnect,
            nextConsecutiveBusyLoopReconnects = 0,
        )
    }
    // onDrop advances the state even while the graceful delay is used, so the backoff keeps
    // growing through a busy loop.
    if (gracefulDelayMs < SEVENTV_GRACEFUL_BUSY_LOOP_FLOOR_MS) {
        val (nextWait, nextReconnect) = onDrop(reconnect, maxBackoffMs)
        // Counters 0 to 4 pass, so five quick reconnects happen before the sixth waits for the
        // backoff.
        val withinCap = consecutiveBusyLoopReconnects < SEVENTV_MAX_CONSECUTIVE_GRACEFUL_RECONNECTS
        return SevenTvReconnectStep(
            waitMs = if (withinCap) gracefulDelayMs else nextWait.waitMs,
            displayAttempt = nextWait.attempt,
            nextReconnect = nextReconnect,
            nextConsecutiveBusyLoopReconnects = consecutiveBusyLoopReconnects + 1,
        )
    }
    // A policy wait leaves the backoff state untouched and shows the attempt after the current
    // one.
    return SevenTvReconnectStep(
        waitMs = gracefulDelayMs,
        displayAttempt = reconnect.attempt + 1,
        nextReconnect = reconnect,
        nextConsecutiveBusyLoopReconnects = 0,
    )
}

/** A sub-this close delay counts as a busy-loop reconnect, not a policy wait. */
internal const val SEVENTV_GRACEFUL_BUSY_LOOP_FLOOR_MS = 5_000L

/**
 * The number of consecutive sub-[SEVENTV_GRACEFUL_BUSY_LOOP_FLOOR_MS]
 * reconnects tolerated before backoff resumes.
 */
internal const val SEVENTV_MAX_CONSECUTIVE_GRACEFUL_RECONNECTS = 5
