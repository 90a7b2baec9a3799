/*
 * Turns fixed badge inputs into an endless flow of badge text, rebuilt on every tick.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class RumbleBadgeTicker(
    private val model: RumbleStatusViewModel,
    private val inp: RumbleStatusViewModel.BadgeInputs,
    private val seg: RumbleStatusViewModel.BadgeSegments
) : suspend (FlowCollector<String?>) -> Unit {
    // Re-renders the badge every second.
    override suspend operator fun invoke(collector: FlowCollector<String?>) {
        while (true) {
            // Emits before the delay, so the first badge appears at once rather than after one
            // tick.
            collector.emit(model.buildBadge(inp.status, seg))
            delay(RumbleStatusViewModel.UPTIME_TICK_MS)
        }
    }
}
