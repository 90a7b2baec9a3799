package com.meldenor.stream.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState

import kotlinx.coroutines.flow.first

/**
 * Suspends until the stream can be started right now: the screen is active AND
 * stream settings are startable AND the stream is Idle or Failed. Using
 * snapshotFlow keeps this condition reactive to values that change after entry.
 */
internal suspend fun becameStartable(
    screenActive: State<Boolean>,
    streamSettings: State<StreamSettings>,
    streamState: State<StreamState>,
): Boolean {
    // Because of first { it }, this only ever returns true. It returns at once if the condition
    // already holds, otherwise it waits.
    return snapshotFlow { isStartable(screenActive, streamSettings, streamState) }
        .first { it }
}

private fun isStartable(
    screenActive: State<Boolean>,
    streamSettings: State<StreamSettings>,
    streamState: State<StreamState>,
): Boolean {
    // Only an Idle or Failed stream may start. Any other state blocks this even when the screen
    // and settings allow it.
    return screenActive.value &&
        streamSettings.value.isStartable() &&
        (streamState.value is StreamState.Idle || streamState.value is StreamState.Failed)
}
