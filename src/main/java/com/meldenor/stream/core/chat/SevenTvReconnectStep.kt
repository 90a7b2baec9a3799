/*
 * Holds one sevenTvNextReconnectStep result; callers feed its next* fields into the following
 * call.
 */
package com.meldenor.stream.core.chat

internal data class SevenTvReconnectStep(
    val waitMs: Long,
    val displayAttempt: Int,
    val nextReconnect: ReconnectState,
    val nextConsecutiveBusyLoopReconnects: Int,
)
