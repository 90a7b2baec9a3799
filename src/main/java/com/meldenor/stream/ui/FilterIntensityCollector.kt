package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FilterIntensityCollector(private val viewModel: PreviewViewModel) : FlowCollector<Float> {
	override suspend fun emit(value: Float) {
		// When peek returns null, the filter intensity is discarded, not queued.
		viewModel.engineHolder.peek()?.setFilterIntensity(value)
	}
}
