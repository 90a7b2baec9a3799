package com.meldenor.stream.core.chat

/** The chat platforms merged into the overlay. [badge] is the short marker shown for the platform. */
enum class ChatPlatform(val badge: String) {
    KICK("K"),
    TWITCH("T"),
    RUMBLE("R"),
    YOUTUBE("Y"),
}
