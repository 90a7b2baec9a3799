/*
 * Pointer handler that runs a tap detector with an empty callback, so taps on its area trigger
 * nothing.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object SideControlsTapIgnore : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { /* consume taps */ }
    }
}
