package com.meldenor.stream.core.chat

/**
 * The shape of a radial gradient fill (see [SevenTvPaintStyle.Gradient]).
 */
enum class SevenTvRadialShape {
    /**
     * Carried by every Gradient, but only used when radial is true.
     */
    CIRCLE,
    ELLIPSE,
}
