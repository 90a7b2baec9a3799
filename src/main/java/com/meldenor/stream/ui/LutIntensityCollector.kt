package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LutIntensityCollector(private val viewModel: PreviewViewModel) : FlowCollector<Float> {
	override suspend fun emit(value: Float) {
		// When peek returns null, the intensity value is discarded, not queued.
		viewModel.engineHolder.peek()?.setLutIntensity(value)
	}
}
