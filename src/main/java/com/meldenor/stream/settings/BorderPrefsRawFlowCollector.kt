/*
 * Reads every border key from each Preferences snapshot and passes one BorderPrefsRaw per snapshot
 * to the downstream collector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BorderPrefsRawFlowCollector(
    private val downstream: FlowCollector<AppSettingsStore.BorderPrefsRaw>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The arguments are positional, so their order must match the BorderPrefsRaw constructor.
        // Preferences.get returns null for an unset key, so any field may be null here.
        val raw = AppSettingsStore.BorderPrefsRaw(
            value.get(AppSettingsStore.KEY_BORDER_MODE),
            value.get(AppSettingsStore.KEY_BORDER_COLOR_A),
            value.get(AppSettingsStore.KEY_BORDER_COLOR_B),
            value.get(AppSettingsStore.KEY_BORDER_COLOR_C),
            value.get(AppSettingsStore.KEY_BORDER_THIRD_COLOR),
            value.get(AppSettingsStore.KEY_BORDER_DOUBLE),
            value.get(AppSettingsStore.KEY_BORDER_THICKNESS),
            value.get(AppSettingsStore.KEY_BORDER_OPACITY),
            value.get(AppSettingsStore.KEY_BORDER_ANIMATE),
            value.get(AppSettingsStore.KEY_BORDER_SPEED)
        )
        // Emitting from inside emit keeps the results in upstream order.
        this.downstream.emit(raw)
    }
}
