package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PipPrefsRawFlowCollector(
    private val downstream: FlowCollector<AppSettingsStore.PipPrefsRaw>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Preferences.get yields null for an unset key, so every field here may be null. PipLayout
        // defaults are applied later by PipLayoutFlowCollector.
        val raw = AppSettingsStore.PipPrefsRaw(
            value.get(AppSettingsStore.KEY_PIP_CORNER),
            value.get(AppSettingsStore.KEY_PIP_MAIN_SLOT),
            value.get(AppSettingsStore.KEY_PIP_SHAPE),
            value.get(AppSettingsStore.KEY_PIP_MARGIN_H),
            value.get(AppSettingsStore.KEY_PIP_MARGIN_V)
        )
        this.downstream.emit(raw)
    }
}
