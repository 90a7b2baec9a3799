/*
 * Effect cleanup that unregisters the given display listener; a null display manager makes
 * disposal do nothing.
 */
package com.meldenor.stream.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewDisplayListenerDispose(
    private val displayManager: DisplayManager?,
    private val listener: DisplayManager.DisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        displayManager?.unregisterDisplayListener(listener)
    }
}
