/*
 * Bundles the URL, channel status and badge segments into a single BadgeInputs value.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

internal class RumbleBadgeInputsFactory {
    suspend operator fun invoke(
        url: String,
        channelStatus: ChannelStatus,
        segments: RumbleStatusViewModel.BadgeSegments
    ) = RumbleStatusViewModel.BadgeInputs(url, channelStatus, segments)
}
