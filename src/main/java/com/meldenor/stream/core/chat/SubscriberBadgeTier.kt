package com.meldenor.stream.core.chat

/** One rung of a channel's subscriber badge ladder: the badge shown from [months] on. */
data class SubscriberBadgeTier(val months: Int, val imageUrl: String)
