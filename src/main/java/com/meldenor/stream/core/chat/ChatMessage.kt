package com.meldenor.stream.core.chat

/**
 * segments defaults to a single Text run of content, so plain messages need no segment list.
 */
data class ChatMessage(
    val id: String,
    val sender: String,
    val senderLogin: String? = null,
    val content: String,
    val colorHex: String? = null,
    val time: String? = null,
    val epochMs: Long? = null,
    val platform: ChatPlatform = ChatPlatform.KICK,
    val isDivider: Boolean = false,
    val segments: List<ChatSegment> = listOf(ChatSegment.Text(content)),
    val badges: List<ChatBadge> = emptyList(),
    val event: ChatEventKind? = null,
    val removed: ChatRemovalReason? = null,
    /** The sender's 7TV name paint, laid on by the chat view models; null draws [colorHex]. */
    val paint: SevenTvPaintStyle? = null,
)
