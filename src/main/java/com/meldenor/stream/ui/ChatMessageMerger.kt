package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.mergeChatMessages

/** Merges the four chat message lists using the default merge options. */
internal class ChatMessageMerger {
    /**
     * The lists are passed on in the same order they arrive.
     */
    suspend operator fun invoke(
        kick: List<ChatMessage>,
        twitch: List<ChatMessage>,
        rumble: List<ChatMessage>,
        youtube: List<ChatMessage>,
    ): List<ChatMessage> = mergeChatMessages(kick, twitch, rumble, youtube)
}
