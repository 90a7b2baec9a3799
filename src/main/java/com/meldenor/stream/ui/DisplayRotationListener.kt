package com.meldenor.stream.ui

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Surface

import androidx.compose.runtime.MutableState

/**
 * Keeps [displayRotation] in sync with the display's current rotation whenever the
 * display changes.
 */
internal class DisplayRotationListener(
    private val context: Context,
    private val displayRotation: MutableState<Int>,
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // Reads the context's display rather than the changed id, and falls back to ROTATION_0
        // when the context has no display.
        displayRotation.value = context.display?.rotation ?: Surface.ROTATION_0
    }

    /**
     * Only rotation changes matter, so added and removed displays are ignored.
     */
    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}
}
