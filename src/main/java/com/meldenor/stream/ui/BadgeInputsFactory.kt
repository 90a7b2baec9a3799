package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

// Combines the badge inputs into a single BadgeInputs value.
internal object BadgeInputsFactory {
    /**
     * Arguments are passed by position, so their order must match the BadgeInputs constructor.
     */
    operator fun invoke(
        slug: String,
        channelStatus: ChannelStatus,
        age: Boolean,
        sub: Boolean,
        following: Boolean,
    ): KickChatViewModel.BadgeInputs =
        KickChatViewModel.BadgeInputs(slug, channelStatus, age, sub, following)
}
