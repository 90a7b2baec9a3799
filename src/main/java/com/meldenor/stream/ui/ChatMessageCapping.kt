package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage

/**
 * Caps a single message's sender name to [maxName] characters ([take], not
 * ellipsized).
 * Every other field passes through untouched; a message under the cap is
 * returned unchanged (same instance).
 */
internal fun ChatMessage.capSenderName(maxName: Int): ChatMessage =
    if (sender.length <= maxName) this else copy(sender = sender.take(maxName))
