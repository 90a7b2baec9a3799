package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.LIVE_TICK_MS
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive

/**
 * Flow the KICK badge collects: null unless a slug and at least one KICK badge toggle are set.
 * While the channel is Live with a known start time and the uptime toggle is on, the badge is
 * re-rendered each [LIVE_TICK_MS] so the uptime does not freeze; otherwise a single badge is
 * emitted.
 */
internal suspend fun KickChatViewModel.emitBadge(
    collector: FlowCollector<String?>,
    inputs: KickChatViewModel.BadgeInputs,
) {
    val src = if (
        inputs.slug.isBlank() ||
        (!inputs.viewers && !inputs.uptime && !inputs.followers)
    ) {
        // Emits null rather than nothing, so the badge is cleared.
        flowOf(null)
    } else {
        val live = inputs.status as? ChannelStatus.Live
        val startedAtMs = live?.startedAtMs
        if (inputs.uptime && live != null && startedAtMs != null) {
            flow {
                emit(buildBadge(inputs))
                // A start time still ahead of the device clock holds the ticking until the clock
                // reaches it.
                if (System.currentTimeMillis() < startedAtMs) {
                    delay(startedAtMs - System.currentTimeMillis())
                }
                // The loop ends once the collecting coroutine is cancelled, and delay also throws
                // on cancellation.
                while (currentCoroutineContext().isActive) {
                    delay(LIVE_TICK_MS)
                    emit(buildBadge(inputs))
                }
            }
        } else {
            flowOf(buildBadge(inputs))
        }
    }
    collector.emitAll(src)
}
