/*
 * Default accent colors, gradient speed limits and lenient parsing of a stored accent mode name.
 */
package com.meldenor.stream.settings

/**
 * toInt keeps the ARGB bits, so a fully opaque color becomes a negative Int.
 */
const val UI_ACCENT_CYAN_ARGB = 0xFF00E5FF.toInt()

const val UI_ACCENT_MAGENTA_ARGB = 0xFFFF00FF.toInt()

const val UI_ACCENT_WHITE_ARGB = 0xFFFFFFFF.toInt()

/** Default gradient animation speed. */
const val UI_ACCENT_SPEED_DEFAULT = 0.25f

const val UI_ACCENT_SPEED_MIN = 0.02f

const val UI_ACCENT_SPEED_MAX = 2f

fun parseUiAccentMode(raw: String?): UiAccentMode {
    if (raw == null) return UiAccentMode.SOLID
    return try {
        // Only an exact, case-sensitive constant name matches; other text gives SOLID.
        UiAccentMode.valueOf(raw)
    } catch (_: Throwable) {
        UiAccentMode.SOLID
    }
}
