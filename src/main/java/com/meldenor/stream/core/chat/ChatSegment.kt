package com.meldenor.stream.core.chat

/**
 * A message body is an ordered list of these runs.
 */
sealed interface ChatSegment {
    data class Text(
        val text: String,
        val fromEmote: Boolean = false,
        /** Marks this text run as an attachment separator rather than typed text. */
        val isAttachmentSeparator: Boolean = false,
    ) : ChatSegment
    data class Emote(val id: String, val name: String) : ChatSegment
}
