package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LutIntensityCollector(private val viewModel: PreviewViewModel) : FlowCollector<Float> {
	override suspend fun emit(value: Float) {
		// With no engine, PreviewScreen hands the current intensity to the next one.
		viewModel.engineHolder.peek()?.setLutIntensity(value)
	}
}
