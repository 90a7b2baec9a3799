package com.meldenor.stream.overlay

import com.meldenor.stream.core.chat.ChatMessage

/** Maps a list index to the key of the message at that index. */
class ChatItemKey(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    /**
     * items must be the list the indices come from, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
