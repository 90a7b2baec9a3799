/*
 * Marks the selection as loaded on every emission, and adopts the emitted profile id only when no
 * pending selection exists.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SelectionLoadedCollector(private val viewModel: PreviewViewModel) : FlowCollector<String?> {
	override suspend fun emit(value: String?) {
		viewModel._selectionLoaded.value = true
		if (viewModel.pendingSelection == null) {
			viewModel._activeProfileId.value = value
		}
	}
}
