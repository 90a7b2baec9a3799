package com.meldenor.stream.core.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import kotlin.math.min

/**
 * Chooses a sensible preview Size for a given camera + max window dimensions.
 * Pure-function-friendly — the actual [choose] does I/O (camera2 lookup) but
 * the inner decision lives in [chooseDimensions] which is unit-testable
 * without a CameraManager.
 */
object PreviewSizeChooser {

    /** Default max width / height used when no max size is given. */
    const val MAX_PREVIEW_WIDTH = 1920
    const val MAX_PREVIEW_HEIGHT = 1080

    /**
     * Pick a preview [Size] for the supplied camera. Looks up the camera2 stream
     * configuration map, filters to dimensions at most [maxSize] (MAX_PREVIEW_*
     * when null), and prefers 16:9 when available.
     */
    fun choose(
        cameraManager: CameraManager,
        cameraId: String,
        maxSize: Size?,
    ): Size {
        val supported = outputSizes(cameraManager, cameraId)
        return choose(supported, maxSize)
    }

    /** Testable inner: given supported sizes + max constraint, pick best. */
    fun choose(supportedSizes: Array<Size>?, maxSize: Size?): Size {
        val pairs = supportedSizes?.map { it.width to it.height }
        val (w, h) = chooseDimensions(pairs, maxSize?.width, maxSize?.height)
        return Size(w, h)
    }

    /**
     * Pure logic — no Android dependencies.
     * Filters to entries <= max*, picks the largest by area among 16:9 entries.
     * Falls back to any-aspect largest, then to the smallest supported size,
     * and to nominal 1280x720 when nothing is supported.
     */
    internal fun chooseDimensions(
        supported: List<Pair<Int, Int>>?,
        maxW: Int?,
        maxH: Int?,
    ): Pair<Int, Int> {
        val targetW = maxW ?: MAX_PREVIEW_WIDTH
        val targetH = maxH ?: MAX_PREVIEW_HEIGHT
        // With no usable sizes, return the nominal 1280x720 clamped to the max per axis. For
        // example, a 640x480 max gives 640x480, which is not 16:9.
        if (supported.isNullOrEmpty()) return min(1280, targetW) to min(720, targetH)
        // Both width and height must fit. A 1920x1200 entry is dropped under the default 1920x1080
        // cap.
        val cap = supported.filter { (w, h) -> w <= targetW && h <= targetH }
        val preferred = cap.filter { (w, h) -> isSixteenNine(w, h) }
        if (preferred.isNotEmpty()) {
            // On equal areas, maxBy keeps the first entry in the supported order.
            return preferred.maxBy { it.first * it.second }
        }
        if (cap.isNotEmpty()) {
            return cap.maxBy { it.first * it.second }
        }
        // Nothing fits the cap — just take the smallest supported size.
        return supported.minBy { it.first * it.second }
    }

    private fun outputSizes(cameraManager: CameraManager, cameraId: String): Array<Size>? {
        return try {
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // A missing stream configuration map yields null, which leads to the nominal fallback.
            map?.getOutputSizes(SurfaceTexture::class.java)
        } catch (_: Exception) {
            // Any lookup failure, such as an unknown cameraId, is treated like no supported sizes.
            null
        }
    }

    private fun isSixteenNine(w: Int, h: Int): Boolean {
        val ratio = w.toFloat() / h.toFloat()
        // The tolerance of 0.05 around 1.778 accepts 1920x1080, 1280x720 and 854x480 (1.779), but
        // rejects 4:3 (1.333). A zero height makes the ratio infinite or NaN, so it never matches.
        return kotlin.math.abs(ratio - (16f / 9f)) < 0.05f
    }
}
