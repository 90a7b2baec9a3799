package com.meldenor.stream.core.chat

/** What chat TTS does with a message containing a banned word. */
enum class TtsMatchAction {
    /** Speak the message with a beep over each match. */
    BEEP,
    /** Speak the message with the matches left out. */
    FILTER,
    /** Don't speak the message at all. */
    SKIP_MESSAGE,
}

/** One run of a spoken message: text to speak, or a beep standing in for a censored word. */
sealed interface TtsSegment {
    data class Speak(val text: String) : TtsSegment
    data object Beep : TtsSegment
}

/** A token with a `*` in it: a word the sender censored themselves. */
private val ASTERISK_WORD = Regex("\\S*\\*\\S*")

/**
 * Splits [text] into speak and beep runs. Banned words and phrases match case-insensitively as
 * whole words; with [asteriskAsMatch] any token containing `*` matches too. Without a match the
 * whole text is one run; with one, [action] decides: a beep per match, the matches dropped, or
 * nothing at all (an empty list).
 */
fun censorTtsSegments(
    text: String,
    bannedWords: Set<String>,
    asteriskAsMatch: Boolean,
    action: TtsMatchAction,
): List<TtsSegment> {
    val ranges = bannedWords.map { it.trim() }.filter { it.isNotEmpty() }
        .flatMap { word ->
            Regex("(?<![\\p{L}\\p{N}_])${Regex.escape(word)}(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
                .findAll(text).map { it.range }.toList()
        }
        .plus(if (asteriskAsMatch) ASTERISK_WORD.findAll(text).map { it.range }.toList() else emptyList())
        .sortedBy { it.first }
    if (ranges.isEmpty()) return if (text.isBlank()) emptyList() else listOf(TtsSegment.Speak(text.trim()))
    if (action == TtsMatchAction.SKIP_MESSAGE) return emptyList()

    val out = ArrayList<TtsSegment>()
    val filtered = StringBuilder()
    var cursor = 0
    for (range in ranges) {
        // Overlapping matches are merged into the one already emitted.
        if (range.first < cursor) {
            cursor = maxOf(cursor, range.last + 1)
            continue
        }
        val before = text.substring(cursor, range.first)
        if (action == TtsMatchAction.BEEP) {
            if (before.isNotBlank()) out.add(TtsSegment.Speak(before.trim()))
            out.add(TtsSegment.Beep)
        } else {
            filtered.append(before).append(' ')
        }
        cursor = range.last + 1
    }
    val rest = text.substring(cursor)
    if (action == TtsMatchAction.BEEP) {
        if (rest.isNotBlank()) out.add(TtsSegment.Speak(rest.trim()))
        return out
    }
    val spoken = filtered.append(rest).toString().replace(WHITESPACE, " ").trim()
    return if (spoken.isEmpty()) emptyList() else listOf(TtsSegment.Speak(spoken))
}

/** Seen keys kept by [planChatTts]; the oldest are forgotten first. */
private const val TTS_SEEN_CAP = 1_000

/** The lines to speak now, plus the seen set and primed flag for the next call. */
data class ChatTtsPlan(val toSpeak: List<ChatMessage>, val nextSeen: Set<String>, val primed: Boolean)

/**
 * Picks the chat lines TTS hasn't spoken yet. The first call ([primed] false) only marks what is
 * already on screen as seen, so turning TTS on doesn't read the backlog. Later calls return the
 * unseen lines in order, skipping dividers and removed lines. Lines are keyed by platform and id.
 */
fun planChatTts(messages: List<ChatMessage>, seen: Set<String>, primed: Boolean): ChatTtsPlan {
    val next = LinkedHashSet(seen)
    val toSpeak = ArrayList<ChatMessage>()
    for (m in messages) {
        val fresh = next.add("${m.platform}:${m.id}")
        if (fresh && primed && !m.isDivider && m.removed == null) toSpeak.add(m)
    }
    val overflow = next.size - TTS_SEEN_CAP
    if (overflow > 0) {
        val oldest = next.iterator()
        repeat(overflow) { oldest.next(); oldest.remove() }
    }
    return ChatTtsPlan(toSpeak, next, primed = true)
}

private val WHITESPACE = Regex("\\s+")

/**
 * The text TTS reads for [message]: emote segments left out with [skipEmotes] (else read by
 * name), emoji stripped with [skipEmojis], prefixed "<sender> says" with [announceSender] for a
 * chat line. Null when nothing speakable is left.
 */
fun ttsUtterance(
    message: ChatMessage,
    skipEmotes: Boolean,
    skipEmojis: Boolean,
    announceSender: Boolean,
): String? {
    if (message.isDivider || message.removed != null) return null
    val body = message.segments.joinToString("") { seg ->
        when (seg) {
            is ChatSegment.Text -> if (skipEmotes && seg.fromEmote) " " else seg.text
            is ChatSegment.Emote -> if (skipEmotes) " " else seg.name
        }
    }
    val text = (if (skipEmojis) stripEmojis(body) else body).replace(WHITESPACE, " ").trim()
    if (text.isEmpty()) return null
    return if (announceSender && message.event == null && message.sender.isNotBlank()) "${message.sender} says $text" else text
}

/** A voice that stays the same for a sender (any case) across calls; null without voices. */
fun pickVoiceForSender(sender: String, voices: List<String>): String? {
    if (voices.isEmpty()) return null
    return voices[Math.floorMod(sender.lowercase().hashCode(), voices.size)]
}
