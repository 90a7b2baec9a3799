package com.meldenor.stream.core.gl

/** How the inset's border is painted; NONE draws no border. */
enum class BorderRenderMode { NONE, SOLID, GRADIENT }

/**
 * Render-ready form of the border setting. Colours are ARGB; [colorC] joins the gradient only with
 * [thirdColor]; [double] draws a second, inner line; [speed] is gradient turns per second while
 * [animate] is on. The default draws no border.
 */
data class BorderRenderStyle(
    val mode: BorderRenderMode = BorderRenderMode.NONE,
    val colorA: Int = 0xFFFFFFFF.toInt(),
    val colorB: Int = 0xFF00E5FF.toInt(),
    val colorC: Int = 0xFFFF00FF.toInt(),
    val thirdColor: Boolean = false,
    val double: Boolean = false,
    val thickness: Float = 1f,
    val opacity: Float = 1f,
    val animate: Boolean = false,
    val speed: Float = 0.25f,
)
