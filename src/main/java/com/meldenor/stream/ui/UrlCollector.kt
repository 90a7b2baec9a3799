package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import kotlinx.coroutines.flow.FlowCollector

internal class UrlCollector(private val model: RumbleStatusViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val url = value.trim()
        // Compared after trimming, so re-emitting the same URL with extra whitespace keeps the
        // current feed and state untouched.
        if (url == model.currentUrl) return
        model.currentUrl = url
        // New channel (or cleared): whatever we knew about the previous one's
        // live state must not leak onto this one, and the chat window
        // from the previous channel's URL is meaningless for a new one.
        model._channelStatus.value = ChannelStatus.Unknown
        model._messages.value = emptyList()
        model.chatMessageJournal.reportTarget(ChatPlatform.RUMBLE, url)
        // Gifts already seen belong to the outgoing channel.
        model.seenGiftIds = linkedSetOf()
        // Marked before reconcileStatusPoll runs, so whatever poll it starts finds history still
        // pending for the new URL.
        model.historyPending = true
        // Also reset the chat status, not just the channel status, so the
        // previous channel's state is not shown for the new one.
        model._chatStatus.value = ChatStatus.Disabled
        model.reconcileStatusPoll()
    }
}
