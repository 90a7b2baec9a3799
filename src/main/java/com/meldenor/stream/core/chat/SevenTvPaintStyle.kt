package com.meldenor.stream.core.chat

/**
 * 7TV paint (user color / visual) model: a gradient or image fill plus drop shadows.
 *
 * @property fallbackColorArgb A flat ARGB colour for the paint, or `null` if it has none.
 * @property shadows Drop shadows of the paint, in order.
 */
sealed interface SevenTvPaintStyle {
    /**
     * Both fill types override these, so callers can read the colour and shadows without matching
     * on the fill type.
     */
    val fallbackColorArgb: Int?
    val shadows: List<SevenTvPaintShadow>

    /** A gradient fill, linear or [radial], described by its [stops]. */
    data class Gradient(
        val radial: Boolean,
        val repeat: Boolean,
        val angleDeg: Double,
        val shape: SevenTvRadialShape,
        val stops: List<SevenTvPaintStop>,
        override val fallbackColorArgb: Int?,
        override val shadows: List<SevenTvPaintShadow>,
    ) : SevenTvPaintStyle

    /** A texture fill loaded from [url]. */
    data class Image(
        val url: String,
        override val fallbackColorArgb: Int?,
        override val shadows: List<SevenTvPaintShadow>,
    ) : SevenTvPaintStyle
}
