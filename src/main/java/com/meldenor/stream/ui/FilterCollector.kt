package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CameraFilter

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val viewModel: PreviewViewModel) : FlowCollector<CameraFilter> {
	override suspend fun emit(value: CameraFilter) {
		// When peek returns null, the filter choice is discarded, not queued.
		viewModel.engineHolder.peek()?.setFilter(value)
	}
}
