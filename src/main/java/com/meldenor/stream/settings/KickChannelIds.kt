package com.meldenor.stream.settings

import com.meldenor.stream.core.chat.SubscriberBadgeTier

/** Kick chatroom and channel IDs, plus the channel's subscriber badge tiers. */
data class KickChannelIds(
    val chatroomId: String,
    val channelId: String,
    val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
)
