package com.meldenor.stream.core.chat

/**
 * Applies moderation to the message buffer:
 *  - [ChatRemoval.OneMessage] marks the first message with that id as removed;
 *  - [ChatRemoval.AllFromSender] marks every non-event message whose sender or sender login
 *    matches as removed.
 * When nothing matches, the input list is returned unchanged.
 */
fun applyChatRemoval(messages: List<ChatMessage>, removal: ChatRemoval): List<ChatMessage> = when (removal) {
    is ChatRemoval.OneMessage -> {
        // Only the first message with this id is struck; later duplicates stay.
        val idx = messages.indexOfFirst { it.id == removal.messageId }
        // A miss returns the same list instance, so callers can detect no change by identity.
        if (idx < 0) messages else messages.toMutableList().also { it[idx] = it[idx].copy(removed = removal.reason) }
    }
    is ChatRemoval.AllFromSender -> {
        // Event messages are never struck, even when their sender matches.
        var changed = false
        val result = messages.map { msg ->
            if (msg.event == null &&
                (msg.sender == removal.sender || msg.senderLogin == removal.sender)
            ) {
                changed = true
                msg.copy(removed = removal.reason)
            } else msg
        }
        if (changed) result else messages   // untouched buffer instance unless a message was struck
    }
}
