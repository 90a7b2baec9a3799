package com.meldenor.stream.core.gl

import android.view.Surface

/** A camera feed's input surface and the setter for its buffer size. */
data class PreviewSurface(val surface: Surface, val setBufferSize: (width: Int, height: Int) -> Unit)

/** A web overlay's input surface, sized in canvas pixels, for the given generation of the overlay. */
data class WebOverlaySurface(
    val id: String,
    val surface: Surface,
    val widthPx: Int,
    val heightPx: Int,
    val generation: Int,
)

/**
 * Geometry of the last frame swapped to screen: the view size, the rect the canvas was drawn into
 * (letterboxed inside the view) and a sequence number that grows with each swapped frame. A
 * [sequence] of 0 means no frame is on screen.
 */
data class DrawnPreviewFrame(
    val viewWidth: Int = 0,
    val viewHeight: Int = 0,
    val contentLeft: Int = 0,
    val contentTop: Int = 0,
    val contentWidth: Int = 0,
    val contentHeight: Int = 0,
    val sequence: Long = 0,
)
