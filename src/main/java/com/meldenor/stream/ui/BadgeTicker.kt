package com.meldenor.stream.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Emits the badge built from the inputs now and again every second until cancelled.
internal class BadgeTicker(
    private val model: KickChatViewModel,
    private val inputs: KickChatViewModel.BadgeInputs,
) {
    /**
     * This never returns normally. Only cancellation, raised at emit or delay, ends the loop.
     */
    suspend fun invoke(collector: FlowCollector<String?>) {
        while (true) {
            // The badge is rebuilt on every tick even though the inputs are fixed, so any part of
            // it that depends on the current time is refreshed.
            collector.emit(model.buildBadge(inputs))
            delay(KickChatViewModel.UPTIME_TICK_MS)
        }
    }
}
