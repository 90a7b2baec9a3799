/*
 * First stage of the accent pipeline: it passes preference snapshots on as UiAccentPrefsRaw
 * records, wrapping the downstream collector in UiAccentPrefsRawFlowCollector on each collection.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UiAccentPrefsRawFlow(
    private val source: Flow<Preferences>,
) : Flow<AppSettingsStore.UiAccentPrefsRaw> {
    override suspend fun collect(collector: FlowCollector<AppSettingsStore.UiAccentPrefsRaw>) {
        source.collect(UiAccentPrefsRawFlowCollector(collector))
    }
}
