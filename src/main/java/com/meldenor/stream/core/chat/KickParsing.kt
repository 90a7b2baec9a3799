package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Kick chat ceilings for badges and emotes. */
const val MAX_BADGES = 6
const val MAX_BADGE_LABEL = 24
const val MAX_BADGE_IMAGE_URL = 300
const val MAX_EMOTES_PER_LINE = 20
const val MAX_EMOTE_NAME = 24
const val MAX_EMOTE_ID = 20

/** Ceilings for the channel's subscriber badge ladder. */
const val MAX_SUBSCRIBER_BADGE_TIERS = 64
const val MAX_SUBSCRIBER_BADGE_IMAGE_URL = 300

/**
 * Control, bidi and invisible formatting characters replaced in untrusted chat text: ASCII
 * controls, the Arabic Letter Mark (U+061C), U+180E, ZWSP/ZWNJ, LRM/RLM, bidi embeddings and
 * overrides, word joiner and isolates (U+2060..U+2069), BOM, and the Tags block
 * (U+E0000..U+E007F). ZWJ (U+200D) is not included, so emoji join sequences survive.
 */
private val CONTROL_CHARS = Regex(
    "[\\p{Cntrl}\\u061C\\u180E\\u200B\\u200C\\u200E\\u200F" +
        "\\u202A-\\u202E\\u2060-\\u2069\\uFEFF\\x{E0000}-\\x{E007F}]",
)

/** Hard cap on a raw message body before any regex scanning or sanitizing. */
private const val MAX_RAW_SCAN_INPUT = 8192

/** Replaces control/bidi/format chars with spaces, then trims and bounds to [max] chars. */
internal fun String.sanitizeChat(max: Int): String =
    replace(CONTROL_CHARS, " ").trim().take(max)

/**
 * isNull is true for both a missing key and JSON null, so neither is turned into text by
 * optString. A value that is blank after sanitizing also gives null.
 */
internal fun JSONObject.optNullableString(name: String, max: Int): String? {
    if (isNull(name)) return null
    return optString(name).sanitizeChat(max).ifBlank { null }
}

/**
 * This is left unsanitized and untrimmed because callers pass it to parseChatSegments, which does
 * its own control-character replacement and bounding.
 */
internal fun JSONObject.optNullableRaw(name: String): String? {
    if (isNull(name)) return null
    return optString(name).ifBlank { null }
}

/**
 * Parses the channel's subscriber badge ladder. A missing field, a non-`https://` image source
 * or a malformed tier just drops that entry. Bounded to [MAX_SUBSCRIBER_BADGE_TIERS] entries
 * and sorted ascending by months.
 */
internal fun parseSubscriberBadgeTiers(channelResponse: JSONObject): List<SubscriberBadgeTier> {
    val array = channelResponse.optJSONArray("subscriber_badges") ?: return emptyList()
    val out = ArrayList<SubscriberBadgeTier>(minOf(array.length(), MAX_SUBSCRIBER_BADGE_TIERS))
    for (i in 0 until array.length()) {
        // The cap counts accepted tiers, not scanned entries, and sorting happens after it. The
        // kept tiers are therefore the first 64 valid ones in input order, not the 64 lowest.
        if (out.size >= MAX_SUBSCRIBER_BADGE_TIERS) break
        val obj = array.optJSONObject(i) ?: continue
        // A missing key or JSON null skips the tier. A value optInt can't read as a number becomes
        // -1 and is skipped below.
        if (!obj.has("months") || obj.isNull("months")) continue
        val months = obj.optInt("months", -1)
        if (months < 0) continue
        val badgeImage = obj.optJSONObject("badge_image") ?: continue
        val src = badgeImage.optNullableString("src", MAX_SUBSCRIBER_BADGE_IMAGE_URL)
            ?.takeIf { it.startsWith("https://") }
            ?: continue
        out.add(SubscriberBadgeTier(months, src))
    }
    // sortedBy is stable, so tiers sharing a month count keep input order, and
    // resolveSubscriberBadgeImage then picks the later one.
    return out.sortedBy { it.months }
}

/**
 * The greatest tier ≤ [count], or the first (lowest) tier when the count precedes all of them.
 * [tiers] is assumed sorted ascending by month.
 */
internal fun resolveSubscriberBadgeImage(count: Int, tiers: List<SubscriberBadgeTier>): String? {
    if (tiers.isEmpty()) return null
    // With tiers at 1, 3 and 6 months, count 4 gives the 3-month image, count 12 gives the 6-month
    // image, and count 0 gives the 1-month image through the fallback.
    val matched = tiers.lastOrNull { it.months <= count }?.imageUrl
    return matched ?: tiers.first().imageUrl
}

/**
 * Parses Kick sender badges:
 * - reads `identity.badges_v2` (badge_type, name, https-only image_url) first;
 * - then `identity.badges` (type, text); `subscriber` badges with a non-negative `count` get
 *   the matching image from [subscriberBadgeTiers];
 * - caps to [MAX_BADGES] with labels ≤ [MAX_BADGE_LABEL] and images ≤ [MAX_BADGE_IMAGE_URL].
 */
fun parseKickBadges(
    sender: JSONObject?,
    subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
): List<ChatBadge> {
    val identity = sender?.optJSONObject("identity") ?: return emptyList()
    val out = ArrayList<ChatBadge>(MAX_BADGES)
    val v2 = identity.optJSONArray("badges_v2")
    if (v2 != null) {
        for (i in 0 until v2.length()) {
            // Returning here skips the legacy badges list entirely, so badges_v2 entries fill the
            // cap first.
            if (out.size >= MAX_BADGES) return out
            val b = v2.optJSONObject(i) ?: continue
            val type = b.optNullableString("badge_type", MAX_BADGE_LABEL) ?: continue
            val label = b.optNullableString("name", MAX_BADGE_LABEL) ?: type
            // A non-https image only clears imageUrl and the badge itself is still kept, unlike a
            // subscriber tier, which is dropped.
            val imageUrl = b.optNullableString("image_url", MAX_BADGE_IMAGE_URL)?.takeIf {
                it.startsWith("https://")
            }
            out.add(ChatBadge(type, label, imageUrl))
        }
    }
    val badges = identity.optJSONArray("badges")
    if (badges != null) {
        for (i in 0 until badges.length()) {
            if (out.size >= MAX_BADGES) return out
            val b = badges.optJSONObject(i) ?: continue
            val type = b.optNullableString("type", MAX_BADGE_LABEL) ?: continue
            val label = b.optNullableString("text", MAX_BADGE_LABEL) ?: type
            // Only legacy subscriber badges get a tier image. A missing, null or negative count,
            // or an empty tier list, leaves the image null.
            val imageUrl = if (type.equals("subscriber", ignoreCase = true) &&
                b.has("count") && !b.isNull("count")
            ) {
                val count = b.optInt("count", -1).takeIf { it >= 0 }
                count?.let { resolveSubscriberBadgeImage(it, subscriberBadgeTiers) }
            } else {
                null
            }
            out.add(ChatBadge(type, label, imageUrl))
        }
    }
    return out
}

// ---- kick event text ----

internal fun kickRedemptionText(username: String, rewardTitle: String, userInput: String?): String {
    val base = "$username redeemed $rewardTitle"
    return if (userInput.isNullOrBlank()) base else "$base: $userInput"
}

internal fun kickGiftText(username: String, giftName: String, amount: Int, message: String?): String {
    val amountSuffix = when {
        // A zero or negative amount drops the suffix rather than printing "0 Kicks".
        amount <= 0 -> null
        amount == 1 -> "1 Kick"
        else -> "$amount Kicks"
    }
    val base = if (amountSuffix == null) "$username sent $giftName" else "$username sent $giftName · $amountSuffix"
    return if (message.isNullOrBlank()) base else "$base: $message"
}

internal fun kickCelebrationText(username: String, months: Int, message: String?): String {
    val base = when {
        // Zero or negative months print the generic wording.
        months == 1 -> "$username celebrated 1 month subscribed"
        months > 1 -> "$username celebrated $months months subscribed"
        else -> "$username celebrated their subscription"
    }
    return if (message.isNullOrBlank()) base else "$base: $message"
}

internal fun kickGiftedSubText(gifter: String, count: Int, recipient: String?, lifetimeTotal: Int): String {
    val base = when {
        count > 1 -> "$gifter gifted $count subs"
        !recipient.isNullOrBlank() -> "$gifter gifted a sub to $recipient"
        else -> "$gifter gifted a sub"
    }
    return if (lifetimeTotal > 0) "$base · $lifetimeTotal total" else base
}

/**
 * A months value of 1 or less prints no count.
 */
internal fun kickSubText(username: String, months: Int): String =
    if (months > 1) "$username subscribed for $months months" else "$username subscribed"

internal fun kickRaidText(hoster: String, viewers: Int, optionalMessage: String?): String {
    // A negative count shows as 0, and only exactly 1 takes the singular.
    val clampedViewers = viewers.coerceAtLeast(0)
    val plural = if (clampedViewers == 1) "viewer" else "viewers"
    val base = "$hoster has raided with $clampedViewers $plural"
    return if (optionalMessage.isNullOrBlank()) base else "$base: $optionalMessage"
}

/**
 * Keeps total segment length ≤ [maxLen]. Text segments are trimmed at the budget boundary; an
 * emote segment whose name doesn't fully fit stops emission.
 */
private fun List<ChatSegment>.boundToLength(maxLen: Int): List<ChatSegment> {
    var remaining = maxLen
    if (remaining <= 0) return emptyList()
    val out = ArrayList<ChatSegment>(size)
    for (seg in this) {
        if (remaining <= 0) break
        val added: Int = when (seg) {
            is ChatSegment.Text -> {
                val text = if (seg.text.length > remaining) seg.text.take(remaining) else seg.text
                // An empty text piece is not added and consumes none of the budget.
                if (text.isNotEmpty()) out.add(seg.copy(text = text))
                text.length
            }
            is ChatSegment.Emote -> {
                // Break, not continue: once an emote doesn't fit, every later segment is dropped,
                // even one short enough to fit.
                if (seg.name.length > remaining) break
                out.add(seg)
                seg.name.length
            }
        }
        remaining -= added
    }
    return out
}

/**
 * When the event carries a non-blank caption, the body becomes `"<event text>: "` followed by
 * the caption segments; otherwise it is the bare event text. The result is bounded to
 * [maxContent] chars.
 */
internal fun kickEventSegments(
    prefix: String,
    attachedSegments: List<ChatSegment>?,
    maxContent: Int,
): List<ChatSegment> {
    // flattenText counts emote names, so an emote-only caption is kept. A whitespace-only caption
    // falls back to the bare event text without ": ".
    val composed = if (attachedSegments.isNullOrEmpty() || attachedSegments.flattenText().isBlank()) {
        listOf(ChatSegment.Text(prefix))
    } else {
        // The caption segments were bounded on their own, so adding the prefix can overrun
        // maxContent, and the final bound cuts the excess from the caption's tail. With a 22-char
        // prefix and maxContent 200, at most 178 caption chars remain.
        listOf(ChatSegment.Text("$prefix: ", isAttachmentSeparator = true)) + attachedSegments
    }
    return composed.boundToLength(maxContent)
}

// ---- pure frame → entry builders ----

/**
 * Maps one decoded Kick websocket event frame to a chat entry, or null for an unknown event type
 * or a blank user name. [idSuffix] makes ids unique per frame. For `KicksGifted`, a parseable
 * `created_at` replaces [nowMs] as the event time.
 */
fun parseKickEventFrame(
    eventType: String,
    data: JSONObject,
    nowMs: Long,
    idSuffix: Long,
    maxName: Int,
    maxContent: Int,
): ChatMessage? {
    // Event names are matched exactly, and each doubled backslash is a single backslash in the
    // wire name.
    return when (eventType) {
        "App\\Events\\SubscriptionEvent" -> {
            val username = data.optString("username").sanitizeChat(maxName)
            if (username.isBlank()) return null
            val months = data.optInt("months", 0)
            ChatMessage(
                id = "kick-sub-$idSuffix",
                sender = username,
                content = kickSubText(username, months),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.SUBSCRIPTION,
            )
        }
        "GiftedSubscriptionsEvent" -> {
            val gifter = data.optString("gifter_username").sanitizeChat(maxName)
            if (gifter.isBlank()) return null
            val count = data.optInt("gifted_total", 0)
            val giftedTotal = data.optInt("gifter_total", 0)
            // Only the first listed recipient is read, and kickGiftedSubText shows it only when
            // the count is 1 or less.
            val recipient = data.optJSONArray("gifted_usernames")?.optString(0)
                ?.sanitizeChat(maxName)?.takeIf { it.isNotBlank() }
            ChatMessage(
                id = "kick-giftsub-$idSuffix",
                sender = gifter,
                content = kickGiftedSubText(gifter, count, recipient, giftedTotal),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.GIFT,
            )
        }
        "RewardRedeemedEvent" -> {
            val username = data.optString("username").sanitizeChat(maxName)
            if (username.isBlank()) return null
            val reward = data.optString("reward_title").sanitizeChat(maxName).ifBlank { "a reward" }
            // The event text is built without the input, which enters only as caption segments, so
            // content and segments hold the same text.
            val caption = data.optNullableRaw("user_input")?.parseChatSegments(maxContent)
            val segments = kickEventSegments(
                kickRedemptionText(username, reward, null),
                caption,
                maxContent,
            )
            ChatMessage(
                id = "kick-redeem-$idSuffix",
                sender = username,
                content = segments.flattenText(),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                segments = segments,
                event = ChatEventKind.REDEMPTION,
            )
        }
        "KicksGifted" -> {
            val senderName = data.optJSONObject("sender")?.optString("username").orEmpty()
                .sanitizeChat(maxName)
            if (senderName.isBlank()) return null
            val gift = data.optJSONObject("gift")
            val giftName = gift?.optString("name")
                .orEmpty()
                .sanitizeChat(maxName)
                .ifBlank { "Kicks" }
            val amount = gift?.optInt("amount", 0) ?: 0
            val caption = data.optNullableRaw("message")?.parseChatSegments(maxContent)
            // A missing or unparseable created_at falls back to nowMs, so time and epochMs always
            // agree.
            val eventTimeMs = data.optString("created_at").takeIf { it.isNotBlank() }
                ?.let(::parseKickTimeMs) ?: nowMs
            val segments = kickEventSegments(
                kickGiftText(senderName, giftName, amount, null),
                caption,
                maxContent,
            )
            ChatMessage(
                id = "kick-gift-$idSuffix",
                sender = senderName,
                content = segments.flattenText(),
                time = formatKickTime(eventTimeMs),
                epochMs = eventTimeMs,
                segments = segments,
                event = ChatEventKind.KICKS,
            )
        }
        "App\\Events\\StreamHostEvent" -> {
            val hoster = data.optString("host_username").sanitizeChat(maxName)
            if (hoster.isBlank()) return null
            val viewers = data.optInt("number_viewers", 0)
            val optionalMessage = data.optNullableRaw("optional_message")
            val caption = optionalMessage?.parseChatSegments(maxContent)
            val segments = kickEventSegments(kickRaidText(hoster, viewers, null), caption, maxContent)
            ChatMessage(
                id = "kick-raid-$idSuffix",
                sender = hoster,
                content = segments.flattenText(),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                segments = segments,
                event = ChatEventKind.RAID,
            )
        }
        else -> null
    }
}

/**
 * Turns Kick removal frames into one platform-neutral action: a deleted message removes that
 * message, a permanent ban removes everything from the banned user. Anything else yields null.
 */
internal fun parseKickRemovalFrame(
    eventType: String,
    data: JSONObject,
    maxName: Int,
): ChatRemoval? = when (eventType) {
    "App\\Events\\MessageDeletedEvent" ->
        data.optJSONObject("message")?.optString("id").orEmpty()
            .takeIf(String::isNotBlank)
            ?.let { ChatRemoval.OneMessage(it, ChatRemovalReason.DELETED) }
    "App\\Events\\UserBannedEvent" -> {
        val target = data.optJSONObject("user")?.optString("username").orEmpty()
            .sanitizeChat(maxName)
        if (target.isNotBlank()) {
            // A non-permanent ban yields null, so that user's messages stay.
            if (data.optBoolean("permanent", false)) {
                ChatRemoval.AllFromSender(target, ChatRemovalReason.BANNED)
            } else {
                null
            }
        } else {
            null
        }
    }
    else -> null
}

// ---- Kick message parsing ----

/**
 * Parse a Kick message body containing inline emote tokens [emote:<id>:<name>] into ordered
 * segments. Token order and the spacing around tokens are preserved. Emote tokens beyond
 * [maxEmotes] render as plain text using the token's name.
 *
 * The raw input is capped to [MAX_RAW_SCAN_INPUT] and control characters are replaced before
 * scanning; emote ids and names are truncated to [MAX_EMOTE_ID] / [MAX_EMOTE_NAME], and emission
 * stops once [maxLen] chars have been produced. Edge whitespace is trimmed at the end.
 */
fun String.parseChatSegments(maxLen: Int, maxEmotes: Int = MAX_EMOTES_PER_LINE): List<ChatSegment> {
    // Capping before the replace bounds the regex work. Characters outside the BMP, such as the
    // Tags block, take two chars each and become one space, so the scanned text can be shorter
    // than the capped input.
    val safe = take(MAX_RAW_SCAN_INPUT).replace(CONTROL_CHARS, " ")
    val out = mutableListOf<ChatSegment>()
    var consumed = 0
    var emoteCount = 0
    fun add(text: String, fallback: Boolean) {
        if (text.isEmpty() || consumed >= maxLen) return
        val room = maxLen - consumed
        val piece = if (text.length > room) text.take(room) else text
        out.add(ChatSegment.Text(piece, fallback))
        consumed += piece.length
    }
    var cursor = 0
    for (match in EMOTE_REGEX.findAll(safe)) {
        add(safe.substring(cursor, match.range.first), fallback = false)
        val id = match.groupValues[1].take(MAX_EMOTE_ID)
        val name = match.groupValues[2].take(MAX_EMOTE_NAME)
        // An emote is kept only while under the emote limit and when its whole name fits the
        // remaining budget; otherwise the name goes through add() as fallback text and may be cut.
        // With maxLen 10, 7 chars consumed and the name "PogChamp", the output gets the text
        // "Pog".
        if (emoteCount < maxEmotes && name.length <= maxLen - consumed) {
            out.add(ChatSegment.Emote(id, name))
            emoteCount++
            consumed += name.length
        } else {
            add(name, fallback = true)
        }
        cursor = match.range.last + 1
    }
    add(safe.substring(cursor), fallback = false)
    // Trimming runs after the budget is spent, so the result can be shorter than maxLen but never
    // longer.
    return out.trimEnds()
}

private val EMOTE_REGEX = Regex("\\[emote:(\\d+):([^\\]]+)\\]")

/** Flattens segments to a plain string, using emote names for emote segments. */
fun List<ChatSegment>.flattenText(): String = buildString {
    for (s in this@flattenText) {
        append(
            when (s) {
                is ChatSegment.Text -> s.text
                is ChatSegment.Emote -> s.name
            },
        )
    }
}

/**
 * Removes leading whitespace from the first segment and trailing whitespace from the last one,
 * dropping a text segment that becomes empty. Interior spacing is untouched.
 */
internal fun List<ChatSegment>.trimEnds(): List<ChatSegment> {
    if (isEmpty()) return this
    val out = toMutableList()
    when (val first = out[0]) {
        is ChatSegment.Text -> {
            val trimmed = first.text.trimStart()
            // Only one segment per end is examined. If the first text segment trims to empty and
            // is removed, the new first segment is left as is.
            if (trimmed.isEmpty()) out.removeAt(0) else out[0] = first.copy(text = trimmed)
        }
        is ChatSegment.Emote -> {
            val trimmed = first.name.trimStart()
            // An emote is never removed here; only its name is trimmed.
            if (trimmed != first.name) out[0] = first.copy(name = trimmed)
        }
    }
    if (out.isNotEmpty()) {
        val lastIndex = out.lastIndex
        when (val last = out[lastIndex]) {
            is ChatSegment.Text -> {
                val trimmed = last.text.trimEnd()
                if (trimmed.isEmpty()) out.removeAt(lastIndex) else out[lastIndex] = last.copy(text = trimmed)
            }
            is ChatSegment.Emote -> {
                val trimmed = last.name.trimEnd()
                if (trimmed != last.name) out[lastIndex] = last.copy(name = trimmed)
            }
        }
    }
    return out
}

/**
 * Formats [iso] into a short `HH:mm` stamp in [zone].
 * Returns null when [iso] is null or fails to parse.
 */
fun formatKickTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    if (iso == null) return null
    return try {
        // OffsetDateTime.parse needs an offset such as Z or +02:00, so a stamp without one returns
        // null.
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).format(TIME_FMT)
    } catch (_: Throwable) {
        null
    }
}

/** Parses [iso] to epoch-millis. Null on any parse failure. */
fun parseKickTimeMs(iso: String?): Long? {
    if (iso == null) return null
    return try {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}

/**
 * Formats an epoch-millis instant into `HH:mm` in the given [zone] (default: system zone).
 */
fun formatKickTime(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMs).atZone(zone).format(TIME_FMT)

/**
 * HH is the 24-hour clock, so 21:05 stays 21:05.
 */
private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm")
