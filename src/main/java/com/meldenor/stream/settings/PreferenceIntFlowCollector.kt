package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream value, with an unset (null) value as 0. */
internal class PreferenceIntFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        downstream.emit(value ?: 0)
    }
}
