/*
 * Maps each incoming settings value to its effective egress and emits it, once per settings value,
 * without dropping repeats.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamEgress
import com.meldenor.stream.core.streaming.StreamSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EffectiveEgressFlow(
    private val source: Flow<StreamSettings>,
) : Flow<StreamEgress> {
    override suspend fun collect(collector: FlowCollector<StreamEgress>) {
        // Each collect starts a new collection of the source, so every collector gets its own
        // stream.
        source.collect { settings -> collector.emit(settings.effectiveEgress) }
    }
}
