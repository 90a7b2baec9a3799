/*
 * Turns a Rumble livestream JSON payload into chat messages. It picks the first live stream and
 * concatenates its recent messages, then rants, then the root's gifted subs, without sorting them.
 * Each entry is parsed on its own, so a malformed one is skipped and the rest survive. Gift
 * entries carry no timestamp, so they are stamped with nowMs and keyed by content alone.
 * filterRumbleGifts then uses a caller-owned insertion-ordered set to drop gifts already seen on
 * earlier polls.
 */
package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val SEEN_GIFT_IDS_CAP: Int = 1000

fun parseRumbleChat(
    json: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    nowMs: Long = System.currentTimeMillis(),
): List<ChatMessage> = parseRumbleChatWindow(json, zone, nowMs).messages

/**
 * isLive has three states. It is null when the state is unknown: blank input, any parse failure,
 * or a live stream with no chat object. It is false when no live stream is found, and true once
 * chat was parsed.
 */
fun parseRumbleChatWindow(
    json: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    nowMs: Long = System.currentTimeMillis(),
): RumbleChatWindow {
    if (json.isNullOrBlank()) return RumbleChatWindow(messages = emptyList(), isLive = null)
    return try {
        val root = JSONObject(json)
        val stream = firstLiveStream(root)
        if (stream == null) {
            RumbleChatWindow(messages = emptyList(), isLive = false)
        } else {
            val chat = stream.optJSONObject("chat")
            if (chat == null) {
                RumbleChatWindow(messages = emptyList(), isLive = null)
            } else {
                val messages = parseMessages(chat.optJSONArray("recent_messages"), zone) +
                    parseRants(chat.optJSONArray("recent_rants"), zone) +
                    parseGiftedSubs(root.optJSONObject("gifted_subs"), zone, nowMs)
                RumbleChatWindow(messages = messages, isLive = true)
            }
        }
    } catch (_: Throwable) {
        RumbleChatWindow(messages = emptyList(), isLive = null)
    }
}

/** Cheap live check reusing the chat parser. */
fun rumbleChatIsLive(json: String?): Boolean = parseRumbleChatWindow(json).isLive == true

/**
 * Key precedence is the livestreams array, then a single livestreams object, then
 * latest_livestream. Array entries that are not objects are dropped, and the result is the first
 * candidate whose is_live is true.
 */
fun firstLiveStream(root: JSONObject): JSONObject? {
    val candidates: List<JSONObject> = when {
        root.optJSONArray("livestreams") != null -> {
            val arr = root.getJSONArray("livestreams")
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
        root.optJSONObject("livestreams") != null -> listOf(root.getJSONObject("livestreams"))
        root.optJSONObject("latest_livestream") != null -> listOf(root.getJSONObject("latest_livestream"))
        else -> emptyList()
    }
    return candidates.firstOrNull { it.optBoolean("is_live", false) }
}

private fun parseMessages(arr: JSONArray?, zone: ZoneId): List<ChatMessage> {
    if (arr == null) return emptyList()
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        try {
            parseMessage(obj, zone)?.let { out.add(it) }
        } catch (_: Throwable) {
            // skip malformed
        }
    }
    return out
}

/**
 * Returns null when the sanitized text is empty. When created_on cannot be parsed, the clock label
 * is null but epochMs falls back to the current time.
 */
private fun parseMessage(obj: JSONObject, zone: ZoneId): ChatMessage? {
    val text = obj.readString("text")?.sanitize(MAX_CONTENT).orEmpty()
    if (text.isEmpty()) return null

    val username = obj.readString("username")?.sanitize(MAX_NAME).orEmpty().ifBlank { "?" }
    val createdOn = obj.readString("created_on")
    val createdMs = parseChannelStartMs(createdOn)
    val timeMs = createdMs ?: System.currentTimeMillis()

    // Without an id, a synthetic key is built from the username, the first 40 characters of
    // created_on, and the text.
    val id = obj.readString("id") ?: "rumble:$username|${createdOn.orEmpty().take(40)}|$text"
    val segments = parseRumbleChatSegments(text)
    val content = segments.flattenText()
    return ChatMessage(
        id = id,
        sender = username,
        content = content,
        time = createdMs?.let { formatRumbleClock(it, zone) },
        platform = ChatPlatform.RUMBLE,
        segments = segments,
        epochMs = timeMs,
    )
}

/**
 * Matches tokens like ":r+wave:". Group 1 is "r+wave", which becomes an emote segment "wave".
 */
private val RUMBLE_EMOTE_REGEX = Regex(":(r\\+[A-Za-z0-9_-]+):")
private const val RUMBLE_EMOTE_NAMESPACE_PREFIX = "r+"

/**
 * For "hi :r+wave: there" the segments are Text("hi "), emote Text("wave") and Text(" there").
 * Emote names are cut to 24 characters, and empty pieces are never added.
 */
private fun parseRumbleChatSegments(text: String): List<ChatSegment> {
    val out = ArrayList<ChatSegment>()
    var cursor = 0
    for (match in RUMBLE_EMOTE_REGEX.findAll(text)) {
        // Plain text before the emote, then the emote name without its namespace prefix.
        addTextSegment(out, text.substring(cursor, match.range.first))
        addTextSegment(out, match.groupValues[1].removePrefix(RUMBLE_EMOTE_NAMESPACE_PREFIX).take(24), emote = true)
        cursor = match.range.last + 1
    }
    addTextSegment(out, text.substring(cursor))
    return out.trimEnds()
}

private fun addTextSegment(out: ArrayList<ChatSegment>, s: String, emote: Boolean = false) {
    if (s.isNotEmpty()) out.add(ChatSegment.Text(s, fromEmote = emote))
}

private fun parseRants(arr: JSONArray?, zone: ZoneId): List<ChatMessage> {
    if (arr == null) return emptyList()
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        try {
            parseRant(obj, zone)?.let { out.add(it) }
        } catch (_: Throwable) {
            // skip malformed
        }
    }
    return out
}

private fun parseRant(obj: JSONObject, zone: ZoneId): ChatMessage? {
    // An entry counts as a rant only if amount_cents or amount_dollars is numeric, and cents take
    // precedence when both are present.
    val hasCents = obj.opt("amount_cents") is Number
    val hasDollars = obj.opt("amount_dollars") is Number
    if (!hasCents && !hasDollars) return null

    val username = obj.readString("username")?.sanitize(MAX_NAME).orEmpty().ifBlank { "?" }
    val rantText = obj.readString("text")?.sanitize(MAX_CONTENT)
    val createdOn = obj.readString("created_on")
    val timeMs = parseChannelStartMs(createdOn)
    val amountCents = when {
        // Negative amounts clamp to 0. Dollars are capped at 21_474_836, so times 100
        // (2_147_483_600) still fits in an Int.
        hasCents -> obj.optLong("amount_cents", 0).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        else -> (obj.optLong("amount_dollars", 0).coerceIn(0, 21_474_836) * 100).toInt()
    }
    val content = rumbleRantText(username, amountCents, rantText).take(MAX_CONTENT)
    // The id is derived from the username, created_on, amount and text, so identical rants in the
    // same payload share one id.
    val id = "rumble-rant:$username|${createdOn.orEmpty().take(40)}|$amountCents|${rantText ?: ""}"
    return ChatMessage(
        id = id,
        sender = username,
        content = content,
        time = timeMs?.let { formatRumbleClock(it, zone) },
        platform = ChatPlatform.RUMBLE,
        segments = listOf(ChatSegment.Text(content)),
        epochMs = timeMs,
        event = ChatEventKind.RANT,
    )
}

fun rumbleRantText(username: String, amountCents: Int, text: String?): String {
    // For ("bob", 500, "hi") this gives "bob ranted $5: hi". With 0 cents or blank text, those
    // parts are omitted.
    val amount = if (amountCents > 0) "$username ranted ${formatCentsAsDollars(amountCents)}" else "$username ranted"
    return text?.takeIf { it.isNotBlank() }?.let { "$amount: $it" } ?: amount
}

/**
 * For example, 123456 gives "$1,234.56" and 500 gives "$5". Locale.US fixes the comma grouping.
 */
private fun formatCentsAsDollars(cents: Int): String {
    val whole = cents / 100
    val fraction = cents % 100
    val wholeText = String.format(Locale.US, "%,d", whole)
    return if (fraction == 0) "$$wholeText" else "$$wholeText.${fraction.toString().padStart(2, '0')}"
}

private fun parseGiftedSubs(giftedSubs: JSONObject?, zone: ZoneId, nowMs: Long): List<ChatMessage> {
    val arr = giftedSubs?.optJSONArray("recent_gifted_subs") ?: return emptyList()
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        try {
            parseGiftedSub(obj, zone, nowMs)?.let { out.add(it) }
        } catch (_: Throwable) {
            // skip malformed
        }
    }
    return out
}

private fun parseGiftedSub(obj: JSONObject, zone: ZoneId, nowMs: Long): ChatMessage? {
    // The ifBlank and elvis returns exit parseGiftedSub with null when the purchaser is missing or
    // blank.
    val purchasedBy = obj.readString("purchased_by")?.sanitize(MAX_NAME)?.ifBlank { return null } ?: return null
    if (obj.opt("total_gifts") !is Number) return null
    val totalGifts = obj.optLong("total_gifts", 0).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    val giftType = obj.readString("gift_type")?.sanitize(MAX_NAME).orEmpty()
    // Negative video ids clamp to 0, so they collapse to the same id component as a missing one.
    val videoId = obj.optLong("video_id", 0).coerceAtLeast(0)
    val content = rumbleGiftedSubText(purchasedBy, totalGifts)
    // The id has no time component, so the same gift reappearing on later polls yields the same
    // id, which filterRumbleGifts depends on to detect repeats.
    return ChatMessage(
        id = "rumble-gift:$purchasedBy|$totalGifts|$giftType|$videoId",
        sender = purchasedBy,
        content = content,
        time = formatRumbleClock(nowMs, zone),
        platform = ChatPlatform.RUMBLE,
        segments = listOf(ChatSegment.Text(content)),
        epochMs = nowMs,
        event = ChatEventKind.GIFT,
    )
}

/**
 * For example, 3 gives "x gifted 3 subs", 1 gives "x gifted a sub", and 0 gives "x gifted subs".
 */
fun rumbleGiftedSubText(purchasedBy: String, totalGifts: Int): String = when {
    totalGifts > 1 -> "$purchasedBy gifted $totalGifts subs"
    totalGifts == 1 -> "$purchasedBy gifted a sub"
    else -> "$purchasedBy gifted subs"
}

/**
 * Non-gift messages always pass through. Every gift id is recorded in seenGiftIds, a set that this
 * function mutates. On the first live observation, gifts are recorded but all suppressed, so the
 * existing backlog is not replayed. After that, only ids not seen before are emitted. When an add
 * pushes the size above cap, the oldest inserted id is evicted, one per add.
 */
fun filterRumbleGifts(
    raw: List<ChatMessage>,
    seenGiftIds: LinkedHashSet<String>,
    isFirstLiveObservation: Boolean,
    cap: Int,
): List<ChatMessage> {
    val out = ArrayList<ChatMessage>()
    for (message in raw) {
        if (message.event == ChatEventKind.GIFT) {
            val newGift = seenGiftIds.add(message.id)
            if (seenGiftIds.size > cap) {
                val iterator = seenGiftIds.iterator()
                iterator.next()
                iterator.remove()
            }
            if (!newGift || isFirstLiveObservation) continue
        }
        out.add(message)
    }
    return out
}

private fun formatRumbleClock(epochMs: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(epochMs).atZone(zone).format(CLOCK_FMT)

private const val MAX_CONTENT = 500
private const val MAX_NAME = 40
/**
 * Matches control characters, bidi marks and isolates, zero-width characters, the BOM and Unicode
 * tag characters, which sanitize replaces with spaces.
 */
private val CONTROL_CHARS =
    Regex("[\\p{Cntrl}\\u061C\\u180E\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF\\x{E0000}-\\x{E007F}]")
private val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The order is replace, then trim, then truncate, so the length limit applies to the cleaned text.
 */
private fun String.sanitize(max: Int): String =
    replace(CONTROL_CHARS, " ").trim().take(max)

/**
 * Returns null for a missing key, JSON null, or a blank value. Non-string values come back via
 * optString as their text form.
 */
private fun JSONObject.readString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key, "")
    return value.takeIf { it.isNotBlank() }
}
