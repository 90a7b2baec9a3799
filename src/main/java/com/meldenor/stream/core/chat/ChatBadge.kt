package com.meldenor.stream.core.chat

/** A sender badge: [type] is the platform's badge key, [label] its display text. */
data class ChatBadge(val type: String, val label: String, val imageUrl: String? = null)
