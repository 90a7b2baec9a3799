/*
 * Forwards each emitted egress setting unchanged to the stream controller, one call per emission.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamEgress

import kotlinx.coroutines.flow.FlowCollector

internal class EgressCollector(private val viewModel: PreviewViewModel) : FlowCollector<StreamEgress> {
	override suspend fun emit(value: StreamEgress) {
		viewModel.streamController.setEgress(value)
	}
}
