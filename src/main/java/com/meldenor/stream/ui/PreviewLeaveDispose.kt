/*
 * Effect cleanup that tells the view model the preview was left, except when the activity is only
 * being recreated for a configuration change.
 */
package com.meldenor.stream.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewLeaveDispose(
    private val context: Context,
    private val viewModel: PreviewViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        val act = context.findActivity()
        if (act != null && act.isChangingConfigurations) return
        viewModel.onLeavePreview()
    }
}
