/*
 * Passes chat messages through while enabled and returns an empty list when disabled, so
 * downstream receives no messages.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

internal class YouTubeMessageFilter : suspend (List<ChatMessage>, Boolean) -> List<ChatMessage> {

    override suspend fun invoke(
        messages: List<ChatMessage>,
        enabled: Boolean
    ): List<ChatMessage> {
        return if (enabled) messages else emptyList()
    }

}
