package com.meldenor.stream.core.chat

/** Chat moderation: deleting one message strikes that message out; banning or timing out a
 *  user strikes out every message they sent. */
sealed interface ChatRemoval {
    data class OneMessage(val messageId: String, val reason: ChatRemovalReason) : ChatRemoval
    /**
     * sender is matched against both a message's sender and its senderLogin.
     */
    data class AllFromSender(val sender: String, val reason: ChatRemovalReason) : ChatRemoval
}
