/*
 * Applies a governor decision: a bitrate override, when present, caps the stream's ceiling, and
 * the protection flag is always published.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ThermalDecisionCollector(private val viewModel: PreviewViewModel) :
	FlowCollector<GovernorDecision> {
	override suspend fun emit(value: GovernorDecision) {
		value.bitrateBpsOverride?.let { viewModel.streamController.setBitrateCeiling(it) }
		viewModel._thermalProtectionActive.value = value.protectionActive
	}
}
