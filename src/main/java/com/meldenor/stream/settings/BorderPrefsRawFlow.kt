/*
 * Turns a flow of stored preferences into a flow of raw border values by wrapping each collector
 * in a BorderPrefsRawFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the raw border values. */
internal class BorderPrefsRawFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppSettingsStore.BorderPrefsRaw> {
    override suspend fun collect(collector: FlowCollector<AppSettingsStore.BorderPrefsRaw>) {
        // Each call to collect starts a fresh collection of the upstream flow.
        this.upstream.collect(BorderPrefsRawFlowCollector(collector))
    }
}
