/*
 * Writes each emitted overlay opacity to the app settings store, passing the value unchanged.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class OverlayOpacityCollector(private val viewModel: PreviewViewModel) : FlowCollector<Float> {
	override suspend fun emit(value: Float) {
		viewModel.appSettingsStore.setOperatorOverlayOpacity(value)
	}
}
