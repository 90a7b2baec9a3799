package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.BorderRenderMode
import com.meldenor.stream.core.gl.BorderRenderStyle

/** How the border around the composed output is drawn. */
enum class BorderMode { OFF, SOLID, GRADIENT }

/**
 * Border around the composed output: mode, up to three ARGB colors, an optional double line,
 * thickness, opacity and gradient animation.
 */
data class BorderStyle(
    val mode: BorderMode = BorderMode.OFF,
    val colorA: Int = UI_ACCENT_WHITE_ARGB,
    val colorB: Int = UI_ACCENT_CYAN_ARGB,
    val colorC: Int = UI_ACCENT_MAGENTA_ARGB,
    val enableThirdColor: Boolean = false,
    val enableDouble: Boolean = false,
    val thickness: Float = 1f,
    val opacity: Float = 1f,
    val animate: Boolean = false,
    val speed: Float = UI_ACCENT_SPEED_DEFAULT,
)

/**
 * Null or unknown names fall back to OFF, so no border is drawn.
 */
fun parseBorderMode(raw: String?): BorderMode =
    BorderMode.entries.firstOrNull { it.name == raw } ?: BorderMode.OFF

/** The render-ready form the compositor draws. */
fun BorderStyle.toRenderStyle(): BorderRenderStyle = BorderRenderStyle(
    mode = when (mode) {
        BorderMode.OFF -> BorderRenderMode.NONE
        BorderMode.SOLID -> BorderRenderMode.SOLID
        BorderMode.GRADIENT -> BorderRenderMode.GRADIENT
    },
    colorA = colorA,
    colorB = colorB,
    colorC = colorC,
    thirdColor = enableThirdColor,
    double = enableDouble,
    thickness = thickness,
    opacity = opacity,
    animate = animate,
    speed = speed,
)
