/*
 * Turns a flow of raw picture-in-picture values into PipLayout values by sending each upstream
 * item through a PipLayoutFlowCollector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw picture-in-picture values to a validated [PipLayout]. */
internal class PipLayoutFlow(
    private val upstream: Flow<AppSettingsStore.PipPrefsRaw>,
) : Flow<PipLayout> {
    override suspend fun collect(collector: FlowCollector<PipLayout>) {
        this.upstream.collect(PipLayoutFlowCollector(collector))
    }
}
