/*
 * Pointer handler that closes the wand picker by clearing the shared flag it holds whenever a tap
 * lands on its area.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class WandPickerTapClose(
    private val showWandPicker: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Every completed tap writes false, even if the flag is already false, and any reader of
        // the state sees the change.
        detectTapGestures { showWandPicker.value = false }
    }
}
