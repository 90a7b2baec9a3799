package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

/**
 * Orders chat messages oldest first by epoch milliseconds.
 */
class EpochMsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        // Messages without a timestamp sort after all stamped ones; a stable
        // sort keeps them in their original relative order.
        compareValues(a.epochMs ?: Long.MAX_VALUE, b.epochMs ?: Long.MAX_VALUE)
}
