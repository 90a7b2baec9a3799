package com.meldenor.stream.core.chat

/** A 7TV / BTTV / FFZ emote: typed as [code] in chat, drawn from the image at [url]. */
data class ThirdPartyEmote(val code: String, val id: String, val provider: String, val url: String)

/**
 * Emote map keyed by code. Later entries override earlier ones, so a channel emote wins over a
 * global one with the same code.
 */
fun mergeThirdPartyEmotes(
    global: List<ThirdPartyEmote>,
    channel: List<ThirdPartyEmote> = emptyList(),
): Map<String, ThirdPartyEmote> = (global + channel).associateBy { it.code }

/**
 * Memo for [withThirdPartyEmotesCached]: each line's decorated copy, kept while the line and the
 * emote map are unchanged, so a re-render only scans new lines.
 */
class ThirdPartyEmoteCache {
    private var emotes: Map<String, ThirdPartyEmote>? = null
    private var decorated: Map<String, Pair<ChatMessage, ChatMessage>> = emptyMap()

    @Synchronized
    internal fun decorate(
        messages: List<ChatMessage>,
        emotes: Map<String, ThirdPartyEmote>,
        scan: (ChatMessage) -> ChatMessage,
    ): List<ChatMessage> {
        if (this.emotes !== emotes) {
            this.emotes = emotes
            decorated = emptyMap()
        }
        val next = HashMap<String, Pair<ChatMessage, ChatMessage>>(messages.size * 2)
        val out = messages.map { m ->
            val hit = decorated[m.id]?.takeIf { it.first == m }?.second ?: scan(m)
            next[m.id] = m to hit
            hit
        }
        // Only the lines still shown are kept, so the memo never outgrows the buffer.
        decorated = next
        return out
    }
}

private val WORD_SPLIT = Regex("(?<=\\s)|(?=\\s)")

/**
 * Turns words of typed text that equal an emote code into emote segments whose id is the
 * emote's image URL ([emoteUrl] passes it through). Dividers, emote text and lines without a
 * match are returned as they are.
 */
fun withThirdPartyEmotesCached(
    messages: List<ChatMessage>,
    emotes: Map<String, ThirdPartyEmote>,
    cache: ThirdPartyEmoteCache,
): List<ChatMessage> {
    if (emotes.isEmpty()) return messages
    return cache.decorate(messages, emotes) { m -> if (m.isDivider) m else m.withThirdPartyEmotes(emotes) }
}

private fun ChatMessage.withThirdPartyEmotes(emotes: Map<String, ThirdPartyEmote>): ChatMessage {
    var changed = false
    val out = ArrayList<ChatSegment>(segments.size)
    for (seg in segments) {
        if (seg !is ChatSegment.Text || seg.fromEmote) {
            out.add(seg)
            continue
        }
        val pending = StringBuilder()
        for (word in seg.text.split(WORD_SPLIT)) {
            val emote = emotes[word]
            if (emote == null) {
                pending.append(word)
                continue
            }
            changed = true
            if (pending.isNotEmpty()) out.add(seg.copy(text = pending.toString()))
            pending.clear()
            out.add(ChatSegment.Emote(emote.url, emote.code))
        }
        if (pending.isNotEmpty()) out.add(seg.copy(text = pending.toString()))
    }
    return if (changed) copy(segments = out) else this
}
