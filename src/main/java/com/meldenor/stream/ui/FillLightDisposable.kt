package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.meldenor.stream.core.gl.CompositorPreviewView

// Turns the fill light off on the current preview view when the effect leaves composition.
internal class FillLightDisposable(
    private val previewView: MutableState<CompositorPreviewView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses whichever view is current at disposal and does nothing when none is set.
        previewView.value?.setFillLight(false)
    }
}
