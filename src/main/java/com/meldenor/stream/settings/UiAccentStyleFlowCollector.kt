/*
 * Resolves each raw accent record into a complete UiAccentStyle by filling every missing field
 * with a default.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

internal class UiAccentStyleFlowCollector(
    private val collector: FlowCollector<UiAccentStyle>,
) : FlowCollector<AppSettingsStore.UiAccentPrefsRaw> {
    override suspend fun emit(value: AppSettingsStore.UiAccentPrefsRaw) {
        // Each colour slot falls back to its own ARGB constant on its own, so a record with only
        // colorB set keeps that colour and uses defaults for the other two.
        val colorA = value.colorA ?: UI_ACCENT_WHITE_ARGB
        val colorB = value.colorB ?: UI_ACCENT_CYAN_ARGB
        val colorC = value.colorC ?: UI_ACCENT_MAGENTA_ARGB
        // A null for thirdColor or animate counts as false. Speed takes its default when missing,
        // then is clamped to the MIN..MAX range, so an out-of-range stored speed becomes the
        // nearest bound.
        collector.emit(
            UiAccentStyle(
                parseUiAccentMode(value.mode),
                colorA,
                colorB,
                colorC,
                value.thirdColor == true,
                value.animate == true,
                (value.speed ?: UI_ACCENT_SPEED_DEFAULT).coerceIn(UI_ACCENT_SPEED_MIN, UI_ACCENT_SPEED_MAX),
            ),
        )
    }
}
