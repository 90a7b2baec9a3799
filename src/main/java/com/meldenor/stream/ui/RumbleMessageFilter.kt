package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

/** Passes the Rumble messages through only while they are kept; otherwise yields an empty list. */
internal class RumbleMessageFilter {
    /**
     * When keepRumble is false, the list contents are ignored entirely.
     */
    suspend operator fun invoke(list: List<ChatMessage>, keepRumble: Boolean): List<ChatMessage> =
        if (!keepRumble) emptyList() else list
}
