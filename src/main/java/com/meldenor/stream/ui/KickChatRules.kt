package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.CachedKickIds
import com.meldenor.stream.settings.KickChannelIds

/** Cache-eligible snapshot of [ids], or null when either id is non-numeric, so a blank or
 *  malformed string never turns into a cached id. [confirmed] is passed through to
 *  [CachedKickIds.confirmed]. */
fun toCachedKickIds(ids: KickChannelIds, confirmed: Boolean): CachedKickIds? {
    // Both ids must parse as Long. For example, "" or "12a" returns null, so nothing is cached.
    val cId = ids.chatroomId.toLongOrNull() ?: return null
    val vId = ids.channelId.toLongOrNull() ?: return null
    return CachedKickIds(chatroomId = cId, channelId = vId, confirmed = confirmed, subscriberBadgeTiers = ids.subscriberBadgeTiers)
}

/**
 * Inverse of toCachedKickIds. Ids are written back as plain decimal, so "007" comes back as "7".
 */
fun toKickChannelIds(ids: CachedKickIds): KickChannelIds =
    KickChannelIds(chatroomId = ids.chatroomId.toString(), channelId = ids.channelId.toString(), subscriberBadgeTiers = ids.subscriberBadgeTiers)

/**
 * The shared KICK status poll's gate: it runs only while resumed, the UI is visible and at least
 * one KICK badge is enabled.
 */
fun kickStatusPollWanted(resumed: Boolean, uiVisible: Boolean, anyBadgeEnabled: Boolean): Boolean =
    resumed && uiVisible && anyBadgeEnabled
