package com.meldenor.stream.core.chat

/** Image URL for an emote segment: Kick and Twitch ids map to their CDNs, a URL passes through. */
fun emoteUrl(id: String, platform: ChatPlatform): String = when {
    id.startsWith("https://") -> id
    platform == ChatPlatform.KICK -> "https://files.kick.com/emotes/$id/fullsize"
    platform == ChatPlatform.TWITCH -> "https://static-cdn.jtvnw.net/emoticons/v2/$id/default/dark/2.0"
    else -> id
}

/** Bundled icon for a Kick badge [type] (any case); null for unknown types and other platforms. */
fun kickBadgeIconRes(type: String, platform: ChatPlatform): Int? {
    if (platform != ChatPlatform.KICK) return null
    return when (type.lowercase()) {
        "bot" -> R.drawable.ic_kick_badge_bot
        "broadcaster" -> R.drawable.ic_kick_badge_broadcaster
        "founder" -> R.drawable.ic_kick_badge_founder
        "moderator" -> R.drawable.ic_kick_badge_moderator
        "og" -> R.drawable.ic_kick_badge_og
        "sidekick" -> R.drawable.ic_kick_badge_sidekick
        "sub_gifter" -> R.drawable.ic_kick_badge_sub_gifter
        "subscriber" -> R.drawable.ic_kick_badge_subscriber
        "verified" -> R.drawable.ic_kick_badge_verified
        "vip" -> R.drawable.ic_kick_badge_vip
        else -> null
    }
}
