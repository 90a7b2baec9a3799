package com.meldenor.stream.core.chat

/** Chat overlay text size; [scale] multiplies the overlay's base text style. */
enum class ChatTextSize(val scale: Float) {
    SMALL(0.85f),
    MEDIUM(1f),
    LARGE(1.2f),
}
