/*
 * Adapts a flow of raw border preferences into a flow of BorderStyle by wrapping each downstream
 * collector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BorderStyleFlow(private val source: Flow<AppSettingsStore.BorderPrefsRaw>)
    : Flow<BorderStyle> {
    override suspend fun collect(collector: FlowCollector<BorderStyle>) {
        source.collect(BorderStyleFlowCollector(collector))
    }
}
