/*
 * Builds a LutSelection from each Preferences snapshot, reading the preset, intensity, custom-LUT
 * flag and revision.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LutSelectionFlowCollector<T>(private val downstream: FlowCollector<LutSelection>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Items that are not Preferences make this cast throw; missing keys fall back to intensity
        // 1, no custom LUT and revision 0, and a stored intensity of -0.2 clamps to 0.
        val p = value as Preferences
            downstream.emit(
                LutSelection(
                    preset = parseLutPreset(p[AppSettingsStore.KEY_LUT_PRESET]),
                    intensity = (p[AppSettingsStore.KEY_LUT_INTENSITY] ?: 1f).coerceIn(0f, 1f),
                    useCustomLut = p[AppSettingsStore.KEY_USE_CUSTOM_LUT] ?: false,
                    customLutRevision = p[AppSettingsStore.KEY_CUSTOM_LUT_REVISION] ?: 0,
                )
            )
    }
}
