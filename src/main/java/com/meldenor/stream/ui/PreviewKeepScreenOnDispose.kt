/*
 * Effect cleanup that clears keepScreenOn on the given view when the effect leaves composition.
 */
package com.meldenor.stream.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewKeepScreenOnDispose(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
