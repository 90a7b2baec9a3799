package com.meldenor.stream.core.chat

/** How a message was struck out; [tag] is the placeholder label for the reason. */
enum class ChatRemovalReason(val tag: String) {
    /**
     * Each constant carries a fixed parenthesised label.
     */
    DELETED("(deleted)"),
    BANNED("(banned)"),
    TIMEOUT("(timeout)"),
}
