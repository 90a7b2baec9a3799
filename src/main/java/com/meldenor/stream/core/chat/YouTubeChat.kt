package com.meldenor.stream.core.chat

import org.json.JSONObject

private const val YT_MAX_CONTENT = 500
private const val YT_MAX_NAME = 40

/** How long a failed YouTube poll should back off, by the API's error reason. */
enum class YouTubeBackoffClass { QUOTA, OTHER_ERROR, TRANSIENT }

private val QUOTA_REASONS = setOf("quotaExceeded", "dailyLimitExceeded", "rateLimitExceeded", "userRateLimitExceeded")

/** Quota and rate-limit reasons back off longest, any other reason less, no reason is transient. */
fun youTubeBackoffClass(reason: String?): YouTubeBackoffClass = when {
    reason == null -> YouTubeBackoffClass.TRANSIENT
    reason in QUOTA_REASONS -> YouTubeBackoffClass.QUOTA
    else -> YouTubeBackoffClass.OTHER_ERROR
}

/** The Data API's `error.errors[0].reason` (e.g. `quotaExceeded`, `liveChatEnded`), or null. */
fun youTubeChatErrorReason(body: String): String? = runCatching {
    JSONObject(body).optJSONObject("error")?.optJSONArray("errors")?.optJSONObject(0)
        ?.optString("reason")?.ifBlank { null }
}.getOrNull()

private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")
private val VIDEO_ID_IN_URL = Regex(
    "(?:youtu\\.be/|[?&]v=|/live/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])",
)

/**
 * The 11-character video id from a bare id or a `youtu.be/ID`, `watch?v=ID`, `/live/ID`,
 * `/shorts/ID` or `/embed/ID` link; null when there is none.
 */
fun extractYouTubeVideoId(url: String): String? {
    val s = url.trim()
    if (VIDEO_ID.matches(s)) return s
    return VIDEO_ID_IN_URL.find(s)?.groupValues?.get(1)
}

private val HANDLE = Regex("[A-Za-z0-9._-]{3,30}")
private val HANDLE_IN_URL = Regex("youtube\\.com/@([^/?#\\s]+)", RegexOption.IGNORE_CASE)

/** Canonical `@handle` from `name`, `@name` or a `youtube.com/@name` link; null when invalid. */
fun normalizeYouTubeHandle(h: String): String? {
    val s = h.trim()
    val name = HANDLE_IN_URL.find(s)?.groupValues?.get(1) ?: s.removePrefix("@")
    return if (HANDLE.matches(name)) "@$name" else null
}

/** `channels.list`: the first item's `id`. */
fun parseYouTubeChannelId(body: String?): String? = runCatching {
    JSONObject(body ?: return null).optJSONArray("items")?.optJSONObject(0)?.optString("id")?.ifBlank { null }
}.getOrNull()

/** `search.list`: the first item's `id.videoId`. */
fun parseYouTubeLiveVideoId(body: String?): String? = runCatching {
    JSONObject(body ?: return null).optJSONArray("items")?.optJSONObject(0)?.optJSONObject("id")
        ?.optString("videoId")?.ifBlank { null }
}.getOrNull()

/** What `videos.list` tells the chat poller: the live chat to read and the video's channel. */
data class YouTubeVideoInfo(val activeLiveChatId: String?, val channelId: String?)

/** `videos.list` with `snippet,liveStreamingDetails`; null for a bad body or no such video. */
fun parseYouTubeVideoInfo(body: String): YouTubeVideoInfo? = runCatching {
    val item = JSONObject(body).optJSONArray("items")?.optJSONObject(0) ?: return null
    YouTubeVideoInfo(
        activeLiveChatId = item.optJSONObject("liveStreamingDetails")?.optNullableString("activeLiveChatId", 200),
        channelId = item.optJSONObject("snippet")?.optNullableString("channelId", 100),
    )
}.getOrNull()

/**
 * One `liveChat/messages` page. [offlineAt] is set once the broadcast went offline;
 * [pollingIntervalMillis] is how long YouTube asks to wait before the next page.
 */
data class YouTubeChatPage(
    val messages: List<ChatMessage>,
    val nextPageToken: String?,
    val pollingIntervalMillis: Long?,
    val offlineAt: String?,
)

/**
 * Parses a `liveChat/messages` body. Text messages become chat lines; Super Chats and Super
 * Stickers, new members, milestones and gifted memberships become event lines. Other item types
 * are skipped. Null for a null or malformed body.
 */
fun parseYouTubeChat(body: String?): YouTubeChatPage? = runCatching {
    val root = JSONObject(body ?: return null)
    val items = root.optJSONArray("items") ?: return null
    val messages = (0 until items.length()).mapNotNull { i ->
        items.optJSONObject(i)?.let { runCatching { parseYouTubeItem(it) }.getOrNull() }
    }
    YouTubeChatPage(
        messages = messages,
        nextPageToken = root.optNullableString("nextPageToken", 500),
        pollingIntervalMillis = if (root.has("pollingIntervalMillis")) root.optLong("pollingIntervalMillis") else null,
        offlineAt = root.optNullableString("offlineAt", 64),
    )
}.getOrNull()

private fun parseYouTubeItem(item: JSONObject): ChatMessage? {
    val id = item.optNullableRaw("id") ?: return null
    val snippet = item.optJSONObject("snippet") ?: return null
    val author = item.optJSONObject("authorDetails")
    val name = author?.optNullableString("displayName", YT_MAX_NAME) ?: "?"
    val display = snippet.optNullableString("displayMessage", YT_MAX_CONTENT)
    val (event, content) = when (snippet.optString("type")) {
        "textMessageEvent" -> null to (display ?: return null)
        "superChatEvent", "superStickerEvent" -> {
            val amount = (snippet.optJSONObject("superChatDetails") ?: snippet.optJSONObject("superStickerDetails"))
                ?.optNullableString("amountDisplayString", 32)
            val comment = snippet.optJSONObject("superChatDetails")?.optNullableString("userComment", YT_MAX_CONTENT)
            val base = if (amount != null) "$name sent $amount" else "$name sent a Super Chat"
            ChatEventKind.SUPER_CHAT to (if (comment != null) "$base: $comment" else base)
        }
        "newSponsorEvent" -> ChatEventKind.SUBSCRIPTION to "$name became a member"
        "memberMilestoneChatEvent" -> {
            val months = snippet.optJSONObject("memberMilestoneChatDetails")?.optInt("memberMonth", 0) ?: 0
            val comment = snippet.optJSONObject("memberMilestoneChatDetails")?.optNullableString("userComment", YT_MAX_CONTENT)
            val base = if (months > 1) "$name has been a member for $months months" else "$name is a member"
            ChatEventKind.SUBSCRIPTION to (if (comment != null) "$base: $comment" else base)
        }
        "membershipGiftingEvent" -> {
            val count = snippet.optJSONObject("membershipGiftingDetails")?.optInt("giftMembershipsCount", 0) ?: 0
            ChatEventKind.GIFT to (if (count > 1) "$name gifted $count memberships" else "$name gifted a membership")
        }
        else -> return null
    }
    val publishedAt = snippet.optNullableRaw("publishedAt")
    return ChatMessage(
        id = id,
        sender = name,
        senderLogin = author?.optNullableString("channelId", 100),
        content = content.take(YT_MAX_CONTENT),
        time = formatKickTime(publishedAt),
        epochMs = parseChannelStartMs(publishedAt),
        platform = ChatPlatform.YOUTUBE,
        badges = if (event == null) youTubeBadges(author) else emptyList(),
        event = event,
    )
}

private fun youTubeBadges(author: JSONObject?): List<ChatBadge> = buildList {
    if (author == null) return@buildList
    if (author.optBoolean("isChatOwner")) add(ChatBadge("broadcaster", "Owner"))
    if (author.optBoolean("isChatModerator")) add(ChatBadge("moderator", "Moderator"))
    if (author.optBoolean("isChatSponsor")) add(ChatBadge("member", "Member"))
    if (author.optBoolean("isVerified")) add(ChatBadge("verified", "Verified"))
}
