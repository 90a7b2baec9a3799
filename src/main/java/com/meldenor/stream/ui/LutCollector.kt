package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.PackedLut

import kotlinx.coroutines.flow.FlowCollector

internal class LutCollector(private val viewModel: PreviewViewModel) : FlowCollector<PackedLut?> {
	override suspend fun emit(value: PackedLut?) {
		// A null table clears the engine's LUT. With no engine, PreviewScreen hands the current table
		// to the next one.
		viewModel.engineHolder.peek()?.setLut(value)
	}
}
