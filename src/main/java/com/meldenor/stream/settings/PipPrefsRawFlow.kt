/*
 * Wraps each collector in a PipPrefsRawFlowCollector, so each preferences snapshot becomes one raw
 * picture-in-picture record of the type PipLayoutFlow consumes.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the raw picture-in-picture values. */
internal class PipPrefsRawFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppSettingsStore.PipPrefsRaw> {
    override suspend fun collect(collector: FlowCollector<AppSettingsStore.PipPrefsRaw>) {
        this.upstream.collect(PipPrefsRawFlowCollector(collector))
    }
}
