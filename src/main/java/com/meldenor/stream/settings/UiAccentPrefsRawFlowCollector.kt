/*
 * Copies the accent preference keys out of each snapshot into one raw record, without checking or
 * defaulting any of them.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UiAccentPrefsRawFlowCollector(
    private val collector: FlowCollector<AppSettingsStore.UiAccentPrefsRaw>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Keys absent from the snapshot stay null here. UiAccentStyleFlowCollector later replaces
        // those nulls with its defaults.
        collector.emit(
            AppSettingsStore.UiAccentPrefsRaw(
                mode = value[AppSettingsStore.KEY_UI_ACCENT_MODE],
                colorA = value[AppSettingsStore.KEY_UI_ACCENT_COLOR_A],
                colorB = value[AppSettingsStore.KEY_UI_ACCENT_COLOR_B],
                colorC = value[AppSettingsStore.KEY_UI_ACCENT_COLOR_C],
                thirdColor = value[AppSettingsStore.KEY_UI_ACCENT_THIRD_COLOR],
                animate = value[AppSettingsStore.KEY_UI_ACCENT_ANIMATE],
                speed = value[AppSettingsStore.KEY_UI_ACCENT_SPEED],
            ),
        )
    }
}
