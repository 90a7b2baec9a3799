/*
 * Saves a UiAccentStyle by writing each of its fields to its own preference key, so the style is
 * kept as separate values rather than one encoded entry.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUiAccentStyle(style: UiAccentStyle) {
    // The mode enum is stored by its name, so renaming a constant changes the stored text.
    this[AppSettingsStore.KEY_UI_ACCENT_MODE] = style.mode.name
    this[AppSettingsStore.KEY_UI_ACCENT_COLOR_A] = style.colorA
    this[AppSettingsStore.KEY_UI_ACCENT_COLOR_B] = style.colorB
    this[AppSettingsStore.KEY_UI_ACCENT_COLOR_C] = style.colorC
    this[AppSettingsStore.KEY_UI_ACCENT_THIRD_COLOR] = style.gradientThirdColor
    this[AppSettingsStore.KEY_UI_ACCENT_ANIMATE] = style.animate
    this[AppSettingsStore.KEY_UI_ACCENT_SPEED] = style.animateSpeed
}
