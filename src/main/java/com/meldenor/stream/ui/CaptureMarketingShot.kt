/*
 * Runs a timed photo capture through Compose state holders shared with the caller. The countdown
 * steps 3, 2, 1, 0 one second apart. The overlay-recording flag is then raised only while the
 * preview surface and the overlay layer are read. Privacy mode is checked both before and after
 * that flag is raised, and each early return reports through the replaced toast.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.meldenor.stream.overlay.ScreenCapture
import kotlinx.coroutines.delay

/**
 * Counts down from three, captures the preview surface, composites the recorded overlay layer onto
 * it and saves the result to the gallery. Aborts while privacy mode is active; the capture state is
 * always reset when done.
 */
internal suspend fun captureMarketingShot(
    pv: com.meldenor.stream.core.gl.CompositorPreviewView,
    context: Context,
    captureCountdown: MutableIntState,
    privacyActive: State<Boolean>,
    lastToast: MutableState<Toast?>,
    recordOverlayLayer: MutableState<Boolean>,
    overlayLayer: GraphicsLayer,
    capturing: MutableState<Boolean>,
) {
    try {
        captureCountdown.intValue = 3
        repeat(3) {
            delay(1_000L)
            captureCountdown.intValue -= 1
        }
        delay(90L)
        if (privacyActive.value) {
            replacePreviewToast(context, lastToast, "Paused for privacy — resume to capture"); return
        }

        recordOverlayLayer.value = true
        // The pause after raising the flag gives the composition time to react before overlayLayer
        // is read.
        delay(64L)
        // Privacy may have turned on during the pause, so the flag is dropped before returning.
        if (privacyActive.value) {
            recordOverlayLayer.value = false
            replacePreviewToast(context, lastToast, "Paused for privacy — resume to capture"); return
        }

        val cameraBitmap = ScreenCapture.captureSurfaceView(pv)
        // If reading the overlay fails, overlayBitmap is null and the camera frame is saved alone.
        val overlayBitmap = runCatching {
            overlayLayer.toImageBitmap().asAndroidBitmap()
        }.getOrNull()

        recordOverlayLayer.value = false

        val composed = runCatching {
            when {
                cameraBitmap == null -> null
                overlayBitmap != null -> ScreenCapture.composite(cameraBitmap, overlayBitmap)
                else -> cameraBitmap
            }
        }.getOrNull()

        // An input is recycled only when it is not the result itself; with no overlay, composed is
        // cameraBitmap, so cameraBitmap survives this step.
        if (composed !== cameraBitmap) cameraBitmap?.recycle()
        if (composed !== overlayBitmap) overlayBitmap?.recycle()

        // A null composed gives saved = false, which shows "Capture failed".
        val saved = composed?.let {
            val title = "meldenor_${System.currentTimeMillis()}"
            ScreenCapture.saveToGallery(context, it, title)
        } ?: false
        composed?.recycle()
        replacePreviewToast(context, lastToast, if (saved) "Marketing shot saved to gallery" else "Capture failed")
    } finally {
        // This runs on every exit, including early returns and coroutine cancellation, so the
        // shared flags never stay set.
        capturing.value = false
        captureCountdown.intValue = 0
        recordOverlayLayer.value = false
    }
}
