package com.meldenor.stream.core.chat

/** One parsed Rumble poll: its chat lines and the three-state live flag (null = unknown). */
data class RumbleChatWindow(val messages: List<ChatMessage>, val isLive: Boolean?)
