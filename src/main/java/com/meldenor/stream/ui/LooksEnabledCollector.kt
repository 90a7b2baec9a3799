/*
 * Copies each emitted flag into the view model's _looksEnabled state without filtering.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LooksEnabledCollector(private val viewModel: PreviewViewModel) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		viewModel._looksEnabled.value = value
	}
}
