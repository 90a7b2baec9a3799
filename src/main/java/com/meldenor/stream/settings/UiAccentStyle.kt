package com.meldenor.stream.settings

/**
 * App-wide UI accent style: solid or gradient colors, with optional animation.
 */
data class UiAccentStyle(
    val mode: UiAccentMode = UiAccentMode.SOLID,
    val colorA: Int = UI_ACCENT_WHITE_ARGB,
    val colorB: Int = UI_ACCENT_CYAN_ARGB,
    val colorC: Int = UI_ACCENT_MAGENTA_ARGB,
    val gradientThirdColor: Boolean = false,
    val animate: Boolean = false,
    val animateSpeed: Float = UI_ACCENT_SPEED_DEFAULT,
)
