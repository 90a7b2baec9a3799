package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CameraFilter

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val viewModel: PreviewViewModel) : FlowCollector<CameraFilter> {
	override suspend fun emit(value: CameraFilter) {
		// With no engine, PreviewScreen hands the current filter to the next one.
		viewModel.engineHolder.peek()?.setFilter(value)
	}
}
