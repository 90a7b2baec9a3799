package com.meldenor.stream.ui

import android.graphics.Bitmap
import com.meldenor.stream.overlay.ScreenCapture
import kotlin.jvm.internal.Ref

/**
 * Crops [src] to [rect] through [ScreenCapture.cropToAndRecycle] and stores the resulting bitmap
 * in [live] and the success flag in [cropOk].
 */
internal suspend fun cropCaptured(
    src: Bitmap,
    rect: IntArray,
    live: Ref.ObjectRef<Bitmap?>,
    cropOk: Ref.BooleanRef,
) {
    val result = ScreenCapture.cropToAndRecycle(src, rect)
    // The bitmap is stored even when the crop fails, so callers must check cropOk.
    live.element = result.bitmap
    cropOk.element = result.ok
}
