/*
 * Mirrors each emitted adaptive-bitrate flag into the app settings store, one call per emission.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MirrorAdaptiveCollector(private val viewModel: PreviewViewModel) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		viewModel.appSettingsStore.mirrorAdaptiveBitrateEnabled(value)
	}
}
