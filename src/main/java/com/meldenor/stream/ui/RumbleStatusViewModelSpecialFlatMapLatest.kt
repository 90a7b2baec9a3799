package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

    /**
     * Emits exactly one value for each inputs: null or the built badge text.
     */
    private suspend fun rumbleSpecialBadgeEmit(model: RumbleStatusViewModel, collector: FlowCollector<String?>, inputs: RumbleStatusViewModel.BadgeInputs) {
        val status = inputs.status; val segments = inputs.segments
        // A badge is only built for a non-blank URL with at least one segment enabled;
        // otherwise flowOf(null) clears any previous text.
        val anySegmentOn = segments.viewers || segments.uptime || segments.sentiment ||
                segments.followers || segments.subscribers
        collector.emitAll(
            if (inputs.url.isBlank() || !anySegmentOn) flowOf(null)
            else if (segments.uptime && status is ChannelStatus.Live && status.startedAtMs != null)
                flow { emit(model.buildBadge(inputs.status, segments)) }
            else flowOf(model.buildBadge(inputs.status, segments)),
        )
    }
