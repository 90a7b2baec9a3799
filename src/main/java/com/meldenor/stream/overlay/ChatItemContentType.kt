package com.meldenor.stream.overlay

import com.meldenor.stream.core.chat.ChatMessage

/** Maps a list index to the content type of the message at that index. */
class ChatItemContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; keep items in step.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
