/*
 * Defines the closed set of events a chat transport emits; since the interface is sealed, a when
 * over it, such as describeForLog, must cover every variant, so adding one means updating those
 * matches.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatRemoval
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SubscriberBadgeTier

/** Concrete event types produced by a chat platform's transport. */
sealed interface ChatConnectionEvent {
    data class Status(val status: ChatStatus) : ChatConnectionEvent
    data class Line(val message: ChatMessage) : ChatConnectionEvent
    /** Several chat lines delivered as one event. */
    data class Lines(val messages: List<ChatMessage>) : ChatConnectionEvent
    /**
     * subscriberBadgeTiers defaults to an empty list, so senders may omit it.
     */
    data class Subscribed(
        val channelId: String,
        val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
    ) : ChatConnectionEvent
    data class ChannelId(val channelId: String) : ChatConnectionEvent
    data class Removed(val removal: ChatRemoval) : ChatConnectionEvent
}
