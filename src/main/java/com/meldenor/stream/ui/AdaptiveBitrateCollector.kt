/*
 * Forwards the adaptive-bitrate flag and both limits to the stream controller, multiplying each
 * limit by 1,000, so 2500 becomes 2,500,000.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AdaptiveBitrateCollector(private val viewModel: PreviewViewModel) :
	FlowCollector<Triple<Boolean, Int, Int>> {
	override suspend fun emit(value: Triple<Boolean, Int, Int>) {
		val (enabled, bitrate, ceiling) = value
		viewModel.streamController.setAdaptiveBitrate(
			enabled,
			bitrate * 1_000,
			ceiling * 1_000,
		)
	}
}
