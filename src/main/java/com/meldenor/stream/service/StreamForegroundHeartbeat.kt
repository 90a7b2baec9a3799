package com.meldenor.stream.service

/**
 * Exit wins: the heartbeat stays off after an exit request even if the app is in the foreground.
 */
internal fun streamForegroundHeartbeatActive(
    foreground: Boolean,
    exiting: Boolean,
): Boolean = foreground && !exiting

/** Foreground service heartbeat: a shorter retry interval while the service is not running. */
internal const val FOREGROUND_ENSURE_RUNNING_INTERVAL_MS = 15_000L
internal const val FOREGROUND_ENSURE_RUNNING_RETRY_MS = 2_000L

/**
 * isRunning=false with the default constants gives 2000.
 */
internal fun foregroundHeartbeatNextDelayMs(
    isRunning: Boolean,
    heartbeatMs: Long,
    retryMs: Long,
): Long = if (isRunning) heartbeatMs else retryMs
