package com.meldenor.stream.core.chat

/** Connection state of one chat source, or of all of them rolled up ([aggregateChatStatus]). */
sealed interface ChatStatus {
    /** Nothing configured, or the chat is switched off. */
    data object Disabled : ChatStatus
    data object Connecting : ChatStatus
    data object Connected : ChatStatus
    /** [attempt] is the reconnect attempt being waited on, counted from 1. */
    data class Reconnecting(val attempt: Int) : ChatStatus
    /** The configured channel doesn't exist. */
    data object NotFound : ChatStatus
    /** The source can't be read; [credentialIssue] when the key or URL was refused. */
    data class Unavailable(val credentialIssue: Boolean = false) : ChatStatus
}
