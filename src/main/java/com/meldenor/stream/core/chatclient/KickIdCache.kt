package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.SubscriberBadgeTier

/**
 * Kick ids resolved for a slug. [confirmed] once a chat subscription with [chatroomId] worked;
 * unconfirmed ids are looked up again when a connection with them fails.
 */
data class CachedKickIds(
    val chatroomId: Long,
    val channelId: Long,
    val confirmed: Boolean,
    val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
)

/** Where [KickChatConnector] keeps resolved ids, so a reconnect skips the channel lookup. */
interface KickIdCache {
    suspend fun get(slug: String): CachedKickIds?
    suspend fun put(slug: String, ids: CachedKickIds)
}
