/*
 * Maps each chat platform to its logo drawable and display name for the UI.
 */
package com.meldenor.stream.core.platformlogos

import com.meldenor.stream.core.chat.ChatPlatform

/** The platform's logo drawable. */
fun platformLogoRes(p: ChatPlatform): Int = when (p) {
    // With no else branch, each when must name every ChatPlatform value, so a new platform needs a
    // case in both.
    ChatPlatform.KICK -> R.drawable.ic_platform_kick
    ChatPlatform.TWITCH -> R.drawable.ic_platform_twitch
    ChatPlatform.RUMBLE -> R.drawable.ic_platform_rumble
    ChatPlatform.YOUTUBE -> R.drawable.ic_platform_youtube
}

/** The platform's display name. */
fun platformLabel(p: ChatPlatform): String = when (p) {
    ChatPlatform.KICK -> "Kick"
    ChatPlatform.TWITCH -> "Twitch"
    ChatPlatform.RUMBLE -> "Rumble"
    ChatPlatform.YOUTUBE -> "YouTube"
}
