/*
 * Tears down privacy and the torch on Idle or Failed streams, and refreshes the mic monitor after
 * every state.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamState

import kotlinx.coroutines.flow.FlowCollector

internal class StreamStateCollector(private val viewModel: PreviewViewModel) : FlowCollector<StreamState> {
	override suspend fun emit(value: StreamState) {
		if (value is StreamState.Idle || value is StreamState.Failed) {
			if (viewModel._privacyActive.value) {
				viewModel.setPrivacy(false, false)
			}
			viewModel.clearTorch()
			// Cameras and the engine are released only while _active is false.
			if (!viewModel._active.value) {
				viewModel.dualCameraController.release()
				viewModel.engineHolder.release()
			}
		}
		viewModel.updateMicMonitor()
	}
}
