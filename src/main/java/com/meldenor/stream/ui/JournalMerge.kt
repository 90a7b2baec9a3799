package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.capChatRetention

internal const val CHAT_JOURNAL_CAP = 120

/**
 * Merges two message lists keyed by [ChatMessage.id]: among copies of one id, a removed
 * copy wins, otherwise the first one is kept. The result is sorted by
 * [ChatMessage.epochMs] (missing timestamps last) and capped to [CHAT_JOURNAL_CAP].
 */
fun journalMerge(authoritative: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
    // Authoritative copies come first, so for an id with no removed copy the existing message
    // beats the incoming one.
    val collapsed = (authoritative + incoming)
        .groupBy { it.id }
        .map { (_, copies) ->
            copies.firstOrNull { it.removed != null } ?: copies.first()
        }
    // Stable sort: equal timestamps keep their merge order.
    val sorted = collapsed.sortedBy { it.epochMs ?: Long.MAX_VALUE }
    return capChatRetention(sorted, CHAT_JOURNAL_CAP)
}
