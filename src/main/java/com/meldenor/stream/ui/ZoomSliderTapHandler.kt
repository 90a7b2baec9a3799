/*
 * Pointer-input handler that hides the zoom slider on any tap; detectTapGestures keeps handling
 * taps until the pointer-input coroutine is cancelled.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomSliderTapHandler(
    private val showZoomSlider: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { showZoomSlider.value = false })
    }
}
