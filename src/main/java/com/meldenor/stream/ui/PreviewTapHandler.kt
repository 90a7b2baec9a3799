/*
 * Turns taps on the preview into gallery snapshots and long presses into countdown captures, with
 * one shared capturing flag that makes any gesture be ignored while it is set. Each gesture
 * checks, in order, that no capture is running, that the preview view exists and that privacy mode
 * is off, and shows a toast when either of the last two checks fails. Work runs in captureScope.
 * The tap path grabs the surface, may crop it by a plan from ScreenCapture, saves it and reports
 * the outcome in a toast.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.overlay.ScreenCapture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tap-to-save snapshot + long-press countdown capture on the [CompositorPreviewView] canvas.
 */
internal class PreviewTapHandler(
    private val captureScope: CoroutineScope,
    private val previewView: MutableState<CompositorPreviewView?>,
    private val capturing: MutableState<Boolean>,
    private val context: Context,
    private val lastToast: MutableState<Toast?>,
    private val privacyActive: State<Boolean>,
    private val captureCountdown: MutableIntState,
    private val recordOverlayLayer: MutableState<Boolean>,
    private val overlayLayer: GraphicsLayer,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { _ ->
                val pv = previewView.value
                if (capturing.value) return@detectTapGestures
                if (pv == null) {
                    // A missing view is reported to the user, while a busy capture is ignored
                    // without a message.
                    replacePreviewToast(context, lastToast, "Preview not ready yet")
                    return@detectTapGestures
                }
                if (privacyActive.value) {
                    // Privacy mode blocks the long press with its own message, and both gestures
                    // check it after the view check.
                    replacePreviewToast(
                        context,
                        lastToast,
                        "Paused for privacy — resume to capture",
                    )
                    return@detectTapGestures
                }
                capturing.value = true
                captureScope.launch {
                    // Capturing is set before the launch, so a second gesture that arrives before
                    // this coroutine runs is turned away. The flag is passed in with the countdown
                    // and overlay state that this capture uses.
                    captureMarketingShot(
                        pv = pv,
                        context = context,
                        captureCountdown = captureCountdown,
                        privacyActive = privacyActive,
                        lastToast = lastToast,
                        recordOverlayLayer = recordOverlayLayer,
                        overlayLayer = overlayLayer,
                        capturing = capturing,
                    )
                }
            },
            onTap = { _ ->
                val pv = previewView.value
                if (capturing.value) return@detectTapGestures
                if (pv == null) {
                    replacePreviewToast(context, lastToast, "Preview not ready yet")
                    return@detectTapGestures
                }
                if (privacyActive.value) {
                    replacePreviewToast(context, lastToast, "Snapshot paused during privacy")
                    return@detectTapGestures
                }
                capturing.value = true
                captureScope.launch {
                    // These are declared outside try so that finally can recycle whichever bitmap,
                    // original or cropped, is current.
                    var bitmap: Bitmap? = null
                    var exactRegionReused = false
                    try {
                        // The frame values read before and after the grab, together with the
                        // bitmap size, let cropPlan report okWithoutCrop and an optional crop
                        // rect.
                        val frameBefore = pv.drawnPreviewFrame()
                        bitmap = ScreenCapture.captureSurfaceView(pv)
                        val captured = bitmap
                        if (captured != null) {
                            val frameAfter = pv.drawnPreviewFrame()
                            val cropPlan = ScreenCapture.cropPlan(
                                frameBefore,
                                frameAfter,
                                captured.width,
                                captured.height,
                            )
                            exactRegionReused = cropPlan.okWithoutCrop
                            val cropRect = cropPlan.rect
                            if (cropRect != null) {
                                // Crop must finish even if the capture scope is cancelled.
                                withContext(NonCancellable) {
                                    // The rect holds x, y, width and height in the order
                                    // createBitmap takes them.
                                    val cropped = Bitmap.createBitmap(
                                        captured,
                                        cropRect[0],
                                        cropRect[1],
                                        cropRect[2],
                                        cropRect[3],
                                    )
                                    // createBitmap may return the source itself when the rect
                                    // covers all of it. Recycling it then would destroy the only
                                    // copy, so the swap happens only for a new bitmap.
                                    if (cropped !== captured) {
                                        captured.recycle()
                                        bitmap = cropped
                                    }
                                }
                            }
                        }
                        // A null bitmap, or any result from saveToGallery other than true, gives
                        // ok as false.
                        val ok = bitmap?.let { fb ->
                            val title = "meldenor_frame_${System.currentTimeMillis()}"
                            ScreenCapture.saveToGallery(context, fb, title)
                        } == true
                        // For example, a save that succeeds after a plan whose okWithoutCrop was
                        // false reports that bars may show.
                        val message = when {
                            !ok -> "Snapshot failed"
                            exactRegionReused -> "Frame saved to gallery"
                            else -> "Frame saved — may include bars"
                        }
                        replacePreviewToast(context, lastToast, message)
                    } finally {
                        // Runs on success, failure and cancellation. It frees the bitmap after
                        // saving and clears the flag so that later gestures are not blocked.
                        bitmap?.recycle()
                        capturing.value = false
                    }
                }
            },
        )
    }
}
