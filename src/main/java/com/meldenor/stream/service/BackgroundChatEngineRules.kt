/*
 * Combines settings, lifecycle and exit flags with a periodic service poll to decide when the
 * background chat engine runs; the exit helpers clear a pending exit once the app is foreground or
 * resumed.
 */
package com.meldenor.stream.service

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

const val APP_RESUMED_UNCONFIRMED_TIMEOUT_MS = 10_000L

const val STREAMING_SERVICE_RUNNING_POLL_MS = 15_000L

/** Emits when [foreground] stays `false` longer than [timeoutMs] (starts over when [foreground] is `true`). */
fun appResumedUnconfirmedTimeoutTicks(
    foreground: Flow<Boolean>,
    timeoutMs: Long,
): Flow<Unit> =
    foreground.transformLatest { isForeground ->
        if (!isForeground) {
            // transformLatest cancels this delay when a new value arrives, so turning true before
            // the timeout emits nothing.
            delay(timeoutMs)
            emit(Unit)
        }
    }

fun streamingServiceRunningTicker(
    intervalMs: Long,
    isRunning: () -> Boolean = { StreamingService.isRunning },
): Flow<Boolean> = flow {
    // Never completes on its own; it stops only when the collector is cancelled.
    while (true) {
        emit(isRunning())
        delay(intervalMs)
    }
}

/**
 * A null resumed state counts as inactive; only an explicit false passes.
 */
fun backgroundChatEngineActive(
    should: Boolean,
    resumed: Boolean?,
    exiting: Boolean,
    serviceRunning: Boolean,
): Boolean =
    should && resumed == false && !exiting && serviceRunning

/**
 * The ticker forces recomputation every intervalMs even when no other input changes; the service
 * state is read afresh through isRunning(), and repeated results are dropped.
 */
fun engineActiveFlow(
    should: Flow<Boolean>,
    resumed: Flow<Boolean?>,
    exiting: Flow<Boolean>,
    intervalMs: Long,
    isRunning: () -> Boolean = { StreamingService.isRunning },
): Flow<Boolean> =
    combine(
        should,
        resumed,
        exiting,
        streamingServiceRunningTicker(intervalMs, isRunning),
    ) { shouldNow, resumedNow, exitingNow, _ ->
        backgroundChatEngineActive(shouldNow, resumedNow, exitingNow, isRunning())
    }.distinctUntilChanged()

fun exitRequestedAfterForeground(current: Boolean, foreground: Boolean): Boolean =
    if (foreground) false else current

fun exitRequestedAfterResumed(current: Boolean, resumed: Boolean): Boolean =
    if (resumed) false else current
