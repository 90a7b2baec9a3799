package com.meldenor.stream.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes all pointer input so it does not reach the content below. */
internal object PreviewConsumeHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The loop never exits; it ends only when the pointer input coroutine is cancelled.
        awaitPointerEventScope {
            while (true) {
                // Consuming every change keeps taps and drags from reaching gesture handlers
                // underneath.
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
