/*
 * Compose effect cleanup that, only when on is set and an activity is found, returns the window's
 * screen brightness to the system setting.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewBrightnessDispose(
    private val on: Boolean,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        val activity = if (on) context.findActivity() else null
        activity?.window?.let { w ->
            val lp = w.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Writing the attributes back is what makes the window apply the changed brightness.
            w.attributes = lp
        }
    }
}
