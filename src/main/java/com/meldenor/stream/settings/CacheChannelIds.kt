/*
 * Writes a slug's cached Kick channel ids, its confirmed flag and its encoded subscriber badge
 * tiers into one preferences edit.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.cacheChannelIds(
    slug: String,
    ids: KickChannelIds,
    confirmed: Boolean,
) {
    this[AppSettingsStore.KEY_KICK_CHATROOM] = encodeKickIdCache(slug, ids)
    this[AppSettingsStore.KEY_KICK_CHATROOM_CONFIRMED] = confirmed
    // An empty tier list removes the key, so tiers from an earlier cache don't linger.
    if (ids.subscriberBadgeTiers.isEmpty()) {
        remove(AppSettingsStore.KEY_KICK_SUBSCRIBER_BADGE_TIERS)
    } else {
        this[AppSettingsStore.KEY_KICK_SUBSCRIBER_BADGE_TIERS] =
            ids.subscriberBadgeTiers.mapTo(linkedSetOf()) { encodeSubscriberBadgeTier(it) }
    }
}
