package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape

/** Inset size as a fraction of the output width; no setting changes it. */
const val PIP_SIZE_FRACTION_DEFAULT = 0.3f

/** Largest inset margin, in output pixels. */
const val PIP_MARGIN_MAX_PX = 200

/** Picture-in-picture layout: inset corner, which feed is the main one, inset shape and margins. */
data class PipLayout(
    val corner: InsetCorner = InsetCorner.BOTTOM_RIGHT,
    val mainSlot: Int = 0,
    val shape: InsetShape = InsetShape.FILL,
    val marginHpx: Int = 24,
    val marginVpx: Int = 24,
    val sizeFraction: Float = PIP_SIZE_FRACTION_DEFAULT,
)

/**
 * Null or unknown names, matched case-sensitively, fall back to BOTTOM_RIGHT.
 */
fun parseInsetCorner(raw: String?): InsetCorner = InsetCorner.fromName(raw)

/**
 * Null or unknown names, matched case-sensitively, fall back to FILL.
 */
fun parseInsetShape(raw: String?): InsetShape = InsetShape.fromName(raw)

/** Keeps a margin within 0..[PIP_MARGIN_MAX_PX]. */
fun clampPipMargin(px: Int): Int = px.coerceIn(0, PIP_MARGIN_MAX_PX)
