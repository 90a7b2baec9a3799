/*
 * On disposal, flushes an unfinished typed width or height edit. Each dimension being edited takes
 * its rounded draft, the other keeps the latest pixel value, and the apply callback fires only if
 * the resulting pair differs from the current size.
 */
package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.roundToInt

class SizeControlsDisposable(
    private val latestWidthPx: State<Int>,
    private val latestHeightPx: State<Int>,
    private val latestOnApply: State<(Int, Int) -> Unit>,
    private val wTypedEditing: MutableState<Boolean>,
    private val hTypedEditing: MutableState<Boolean>,
    private val wDraft: MutableFloatState,
    private val hDraft: MutableFloatState,
) : DisposableEffectResult {
    override fun dispose() {
        if (!wTypedEditing.value && !hTypedEditing.value) {
            return
        }
        val w = if (wTypedEditing.value) {
            wDraft.floatValue.roundToInt()
        } else {
            latestWidthPx.value
        }
        val h = if (hTypedEditing.value) {
            hDraft.floatValue.roundToInt()
        } else {
            latestHeightPx.value
        }
        // Rounding can land back on the current size, e.g. a width draft of 99.6 against a width
        // of 100, and then no apply happens.
        if (w != latestWidthPx.value || h != latestHeightPx.value) {
            latestOnApply.value(w, h)
        }
    }
}
