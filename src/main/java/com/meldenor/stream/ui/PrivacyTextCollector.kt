/*
 * Pushes emitted privacy text to the current engine, but only while privacy is active.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PrivacyTextCollector(private val viewModel: PreviewViewModel) : FlowCollector<String> {
	override suspend fun emit(value: String) {
		if (viewModel._privacyActive.value) {
			viewModel.engineHolder.peek()?.setPrivacyText(value)
		}
	}
}
