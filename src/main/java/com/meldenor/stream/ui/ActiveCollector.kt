/*
 * True releases the dual cameras and clears the torch; false reopens while the stream state is
 * active.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.isActive

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveCollector(private val viewModel: PreviewViewModel) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		// Every emission is ignored while _active is already true.
		if (viewModel._active.value) {
			return
		}
		if (value) {
			viewModel.dualCameraController.release()
			viewModel.clearTorch()
		} else if (viewModel.streamController.state.value.isActive()) {
			viewModel.reopenInternal()
		}
	}
}
