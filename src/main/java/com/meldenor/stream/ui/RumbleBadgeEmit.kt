package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

    /**
     * Emits null or the built badge text for each inputs; while live with a known start and the
     * uptime part on, the badge is rebuilt every second so the uptime keeps counting.
     */
    internal suspend fun rumbleBadgeEmit(model: RumbleStatusViewModel, collector: FlowCollector<String?>, inputs: RumbleStatusViewModel.BadgeInputs) {
        val status = inputs.status; val segments = inputs.segments
        // A badge is only built for a non-blank URL with at least one segment enabled;
        // otherwise flowOf(null) clears any previous text.
        val anySegmentOn = segments.viewers || segments.uptime || segments.sentiment ||
                segments.followers || segments.subscribers
        collector.emitAll(
            if (inputs.url.isBlank() || !anySegmentOn) flowOf(null)
            else if (segments.uptime && status is ChannelStatus.Live && status.startedAtMs != null)
                flow(RumbleBadgeTicker(model, inputs, segments))
            else flowOf(model.buildBadge(inputs.status, segments)),
        )
    }
