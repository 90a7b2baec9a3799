/*
 * Second stage of the accent pipeline: it maps raw accent records to UiAccentStyle by routing each
 * collection through UiAccentStyleFlowCollector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UiAccentStyleFlow(
    private val source: Flow<AppSettingsStore.UiAccentPrefsRaw>,
) : Flow<UiAccentStyle> {
    override suspend fun collect(collector: FlowCollector<UiAccentStyle>) {
        source.collect(UiAccentStyleFlowCollector(collector))
    }
}
