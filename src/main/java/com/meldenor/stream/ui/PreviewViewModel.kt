package com.meldenor.stream.ui

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

const val SCREEN_RESUMED_DEBOUNCE_MS = 1_500L

/**
 * A change of mode or of camera reopens the feed. Two nulls count as the same camera.
 */
fun feedReopens(
    oldMode: PreviewMode,
    oldCameraId: String?,
    newMode: PreviewMode,
    newCameraId: String?
): Boolean = oldMode != newMode || oldCameraId != newCameraId

/**
 * Repeated `true` does not restart source. A flip to hidden cancels source and emits hiddenValue
 * once.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> gatedByVisibility(
    uiVisible: Flow<Boolean>,
    hiddenValue: T,
    source: () -> Flow<T>
): Flow<T> = uiVisible
    .distinctUntilChanged()
    .transformLatest { visible ->
        val flow = if (visible) source() else flowOf(hiddenValue)
        emitAll(flow)
    }

// A pause only turns into `false` after it has lasted debounceMs while keep-alive is on.
@OptIn(ExperimentalCoroutinesApi::class)
fun debouncedScreenResumed(
    resumed: Flow<Boolean>,
    keepAliveEnabled: Flow<Boolean>,
    debounceMs: Long
): Flow<Boolean> = combine(resumed, keepAliveEnabled) { r, k -> r to k }
    .distinctUntilChanged()
    .transformLatest { (r, k) ->
        if (r || !k) {
            emit(r)
        } else {
            // A new resumed or keep-alive value cancels this wait. With 1500 ms, a 1 s pause never
            // emits false.
            delay(debounceMs)
            emit(false)
        }
    }

fun micMonitorWanted(active: Boolean, streamingNow: Boolean, uiVisible: Boolean): Boolean =
    active && !streamingNow && uiVisible
