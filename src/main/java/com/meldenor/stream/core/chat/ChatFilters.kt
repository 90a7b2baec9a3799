package com.meldenor.stream.core.chat

/** Logins of well-known chat bots, lowercased. */
private val KNOWN_BOTS = setOf(
    "nightbot", "streamelements", "moobot", "fossabot", "streamlabs", "wizebot", "sery_bot",
    "soundalerts", "botisimo",
)

/** Bots that only live on Kick. */
private val KNOWN_KICK_BOTS = setOf("botrix", "kickbot")

/** True for a sender carrying a `bot` badge or whose name is a known bot login (any case). */
fun isBotSender(sender: String, platform: ChatPlatform, badges: List<ChatBadge>): Boolean {
    if (badges.any { it.type.equals("bot", ignoreCase = true) }) return true
    val login = sender.trim().lowercase()
    return login in KNOWN_BOTS || (platform == ChatPlatform.KICK && login in KNOWN_KICK_BOTS)
}

/** A chat line (not an event or divider) whose text starts with `!`. */
fun isCommandMessage(m: ChatMessage): Boolean =
    m.event == null && !m.isDivider && m.content.trimStart().startsWith("!")

/** Events and dividers are never filtered; [drop] decides for every other line. */
private inline fun List<ChatMessage>.dropChat(hide: Boolean, drop: (ChatMessage) -> Boolean): List<ChatMessage> =
    if (!hide) this else filterNot { it.event == null && !it.isDivider && drop(it) }

fun filterHiddenBots(list: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    list.dropChat(hide) { isBotSender(it.sender, it.platform, it.badges) }

/** Drops lines made only of emotes (a Rumble emote arrives as text from an emote) and spaces. */
fun filterEmoteOnly(list: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    list.dropChat(hide) { m ->
        val emotes = m.segments.count { it is ChatSegment.Emote || (it is ChatSegment.Text && it.fromEmote) }
        emotes > 0 && m.segments.all { it !is ChatSegment.Text || it.fromEmote || it.text.isBlank() }
    }

fun filterCommands(list: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    list.dropChat(hide) { isCommandMessage(it) }

/** Drops lines that are nothing but emoji (and spaces). */
fun filterEmojiOnly(list: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    list.dropChat(hide) { it.content.isNotBlank() && stripEmojis(it.content).isBlank() }

fun filterRemoved(list: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    list.dropChat(hide) { it.removed != null }

/** Keycaps: a digit, `#` or `*`, an optional VS16, then the combining keycap. */
private val KEYCAP = Regex("[0-9#*]\\uFE0F?\\u20E3")

/**
 * Removes emoji: pictographs, dingbats, flags (regional indicators and tag sequences), skin
 * tones, keycaps and the joiners and selectors that glue sequences together. Other text and its
 * spacing are left as they are.
 */
fun stripEmojis(text: String): String {
    val noKeycaps = KEYCAP.replace(text, "")
    val out = StringBuilder(noKeycaps.length)
    var i = 0
    while (i < noKeycaps.length) {
        val cp = noKeycaps.codePointAt(i)
        if (!isEmojiCodePoint(cp)) out.appendCodePoint(cp)
        i += Character.charCount(cp)
    }
    return out.toString()
}

private fun isEmojiCodePoint(cp: Int): Boolean =
    cp in 0x1F000..0x1FAFF || // pictographs, emoticons, transport, flags' regional indicators, skin tones
        cp in 0x2600..0x27BF || // misc symbols and dingbats
        cp in 0x2300..0x23FF || // watch, hourglass, media keys
        cp in 0x2B00..0x2BFF || // stars, squares, circles
        cp in 0xE0020..0xE007F || // tag sequences of subdivision flags
        cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 ||
        cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
