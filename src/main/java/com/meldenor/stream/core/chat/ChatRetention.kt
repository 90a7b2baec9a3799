package com.meldenor.stream.core.chat

private const val DIVIDER_RETENTION_CAP = 20

/**
 * Trims [messages] for retention. Dividers keep up to [DIVIDER_RETENTION_CAP] newest entries;
 * other messages are split into event/bot+command/bot-only/command-only/plain buckets, and each
 * bucket keeps up to [cap] newest entries. Messages before the last [cap] entries are kept only if
 * their time is no later than the earliest time in that tail and, unless they are events, they
 * come after the last divider.
 */
fun capChatRetention(messages: List<ChatMessage>, cap: Int): List<ChatMessage> {
    // A zero or negative cap drops everything, dividers included.
    if (cap <= 0) return emptyList()
    // Short buffers come back untouched, so the divider cap is not applied here.
    if (messages.size <= cap) return messages

    val tailStartIndex = messages.size - cap
    // Earliest epochMs in the newest cap messages. With tail times 100, 90, 120 the boundary is
    // 90: an older message at 80 passes, one at 95 is dropped. It stays Long.MAX_VALUE when no
    // tail message has a time.
    var boundaryTimeMs = Long.MAX_VALUE
    for (messageIndex in tailStartIndex..<messages.size) {
        val messageTimeMs = messages[messageIndex].epochMs ?: continue
        if (messageTimeMs < boundaryTimeMs) boundaryTimeMs = messageTimeMs
    }
    // This is -1 when there is no divider, so every older message counts as after it.
    val boundaryDividerIndex = messages.indexOfLast { it.isDivider }
    val retained = ArrayList<ChatMessage>(minOf(messages.size, cap * 5))
    var retainedDividers = 0
    var retainedAppEvents = 0
    var retainedBotAndCommands = 0
    var retainedBotOnly = 0
    var retainedPlainChat = 0
    var retainedCommandOnly = 0

    // Walking newest to oldest fills each bucket with its newest entries first.
    for (messageIndex in messages.indices.reversed()) {
        val message = messages[messageIndex]
        if (message.isDivider) {
            if (retainedDividers < DIVIDER_RETENTION_CAP) {
                retained.add(message)
                retainedDividers++
            }
            continue
        }

        val appEvent = message.event != null
        val bot = !appEvent &&
            isBotSender(message.sender, message.platform, message.badges)
        val command = !appEvent && isCommandMessage(message)
        val hasRoomInBucket = when {
            appEvent -> retainedAppEvents < cap
            bot && command -> retainedBotAndCommands < cap
            bot -> retainedBotOnly < cap
            command -> retainedCommandOnly < cap
            else -> retainedPlainChat < cap
        }
        if (!hasRoomInBucket) continue
        if (messageIndex < tailStartIndex) {
            // Older messages without epochMs never pass.
            val notNewerThanTail = message.epochMs?.let { it <= boundaryTimeMs } == true
            val eventOrAfterDivider =
                appEvent || messageIndex > boundaryDividerIndex
            if (!notNewerThanTail || !eventOrAfterDivider) continue
        }

        retained.add(message)
        when {
            appEvent -> retainedAppEvents++
            bot && command -> retainedBotAndCommands++
            bot -> retainedBotOnly++
            command -> retainedCommandOnly++
            else -> retainedPlainChat++
        }
    }

    // The reversed view restores oldest-first order.
    return retained.asReversed()
}
