/*
 * Runs one pinch-zoom gesture. It records the first touch, picks the zoom target once for the
 * whole gesture, then reads pointer events until every pointer has lifted. Each pinch step
 * multiplies the current zoom, clamps it to between 1 and that target's max, and sends it through
 * the setter held in State. pendingZoom carries the running value between events, so each step
 * builds on the last value set rather than on state that may lag behind.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.core.gl.InsetScreenRect
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.insetContainsPoint

/**
 * Handles pinch-zoom for one gesture. A gesture that starts on the inset zooms the
 * inset when it has zoom; a gesture elsewhere zooms the main surface, or the inset
 * when the main surface has no zoom.
 */
internal suspend fun AwaitPointerEventScope.awaitPinchZoom(
    currentInsetShape: State<InsetShape>,
    currentInsetMaxZoom: State<Float?>,
    currentMainMaxZoom: State<Float?>,
    currentInsetZoom: State<Float>,
    currentMainZoom: State<Float>,
    currentSetInsetZoom: State<(Float) -> Unit>,
    currentSetMainZoom: State<(Float) -> Unit>,
    previewView: MutableState<CompositorPreviewView?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val inset = previewView.value?.insetScreenRect() ?: InsetScreenRect.UNSET
    val onInset = insetContainsPoint(inset, down.position.x, down.position.y, currentInsetShape.value)
    // Fixed for the whole gesture: a touch on an inset with a null max zoom targets the main
    // surface instead.
    val targetInset = if (onInset) currentInsetMaxZoom.value != null else currentMainMaxZoom.value == null
    var pendingZoom: Float? = null
    do {
        val event = awaitPointerEvent()
        // Re-read on every event, so if the target's max turns null mid-gesture, later events are
        // ignored.
        val targetMax = (if (targetInset) currentInsetMaxZoom else currentMainMaxZoom).value
        if (event.changes.size >= 2 && targetMax != null) {
            val zoomChange = event.calculateZoom()
            if (zoomChange != 1f) {
                // State is read only on the first step; after that the locally tracked value is
                // used.
                val base = pendingZoom ?: (if (targetInset) currentInsetZoom else currentMainZoom).value
                // Example: base 2.0 times change 1.5 gives 3.0; a change of 3 gives 6.0, which
                // clamps to a max of 4.0.
                val newZoom = (base * zoomChange).coerceIn(1f, targetMax)
                pendingZoom = newZoom
                (if (targetInset) currentSetInsetZoom else currentSetMainZoom).value(newZoom)
            }
            // Only multi-touch events with a non-null max are consumed; single-finger events pass
            // through to other handlers.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
