/*
 * Sends each stabilization setting to the dual cameras, then reopens when _active is set and the
 * stream state is not active.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.isActive

import kotlinx.coroutines.flow.FlowCollector

internal class VideoStabilizationCollector(private val viewModel: PreviewViewModel) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		viewModel.dualCameraController.setVideoStabilization(value)
		if (viewModel._active.value && !viewModel.streamController.state.value.isActive()) {
			viewModel.reopen()
		}
	}
}
