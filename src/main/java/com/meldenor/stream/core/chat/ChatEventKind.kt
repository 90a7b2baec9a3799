package com.meldenor.stream.core.chat

/** Stream events shown as chat lines; each row starts with [emoji] and is drawn in [argb]. */
enum class ChatEventKind(val emoji: String, val argb: Long) {
    SUBSCRIPTION("⭐", 0xFF53FC18L),
    GIFT("🎁", 0xFFFF6EC7L),
    REDEMPTION("🎟️", 0xFF8AB4F8L),
    KICKS("💚", 0xFF53FC18L),
    RAID("🚀", 0xFFFFA000L),
    RANT("💬", 0xFF85C742L),
    SUPER_CHAT("💲", 0xFFFFCA28L),
}
