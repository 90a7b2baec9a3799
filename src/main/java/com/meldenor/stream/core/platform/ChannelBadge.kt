package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import java.util.Locale

/** Rumble badge ARGB (#85C742 green). */
const val RUMBLE_BADGE_ARGB: Long = 0xFF85C742L

/**
 * Builds the channel status pill. Combines the viewer count and/or stream uptime — two
 * independent toggles ([showViewers]/[showUptime]), joined by " 🔴 " while live and " ⚪ "
 * otherwise. Returns null when every part is off. The text is prefixed with [marker],
 * e.g. "<marker> 1,234 🔴 2:05:00".
 *
 * [showSentiment], [showFollowers] and [showSubscribers] are extras, each an independent
 * toggle: "👍 1,000 👎 207", "👥 533", "💎 12". They are appended as their own sections so
 * the " · " separator runs between them and the rest of the pill; empty sections are dropped.
 */
fun buildChannelBadge(
    status: ChannelStatus,
    showViewers: Boolean,
    showUptime: Boolean,
    nowMs: Long,
    marker: String,
    showSentiment: Boolean = false,
    showFollowers: Boolean = false,
    showSubscribers: Boolean = false,
): String? {
    // With every toggle off there is no pill at all, rather than a bare marker.
    if (!showViewers && !showUptime && !showSentiment && !showFollowers && !showSubscribers) return null
    val viewerUptime = buildList {
        if (showViewers) add(viewerPart(status))
        if (showUptime) add(uptimePart(status, nowMs))
    }.joinToString(if (status is ChannelStatus.Live) " 🔴 " else " ⚪ ")
    val extras = buildList {
        if (showSentiment) add(sentimentPart(status))
        if (showFollowers) add(followersPart(status))
        if (showSubscribers) add(subscribersPart(status))
    }
    // viewerUptime is empty when both viewers and uptime are off, and the filter drops it so the
    // pill never starts with " · ". Extras always carry an emoji, so they are never dropped.
    val body = (listOf(viewerUptime) + extras)
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
    return "$marker $body"
}

/**
 * One metric of the like/dislike sentiment pill: live shows the reported count,
 * offline shows a neutral "-" rather than a misleading "0".
 */
private fun sentimentPartCount(status: ChannelStatus, value: Int?): String = when (status) {
    is ChannelStatus.Live -> value?.let(::formatViewerCount) ?: "?"
    is ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

/** "👍 1,000 👎 207" — the like/dislike section of the pill. */
private fun sentimentPart(status: ChannelStatus): String {
    // Both counts are null unless live, and sentimentPartCount then shows "-" when offline and "?"
    // when unknown.
    val likes = (status as? ChannelStatus.Live)?.likes
    val dislikes = (status as? ChannelStatus.Live)?.dislikes
    return "👍 ${sentimentPartCount(status, likes)} 👎 ${sentimentPartCount(status, dislikes)}"
}

/** "👥 533" — the followers count. */
private fun followersPart(status: ChannelStatus): String = "👥 ${audienceCount(status, { it.followers }, { it.followers })}"

/** "💎 12" — the subscribers count (live-only figure). */
private fun subscribersPart(status: ChannelStatus): String =
    "💎 ${audienceCount(status, selectLive = { it.subscribers })}"

/**
 * One audience count (followers / subscribers) shared by [followersPart]/[subscribersPart]:
 * live → the selected count or "?", offline → the selected count or "-", unknown → "?".
 * [selectOffline] defaults to null so a live-only figure renders "-" when the stream is off.
 */
private fun audienceCount(
    status: ChannelStatus,
    selectOffline: (ChannelStatus.Offline) -> Int? = { null },
    selectLive: (ChannelStatus.Live) -> Int?,
): String = when (status) {
    is ChannelStatus.Live -> selectLive(status)?.let(::formatViewerCount) ?: "?"
    is ChannelStatus.Offline -> selectOffline(status)?.let(::formatViewerCount) ?: "-"
    ChannelStatus.Unknown -> "?"
}

private fun viewerPart(status: ChannelStatus): String = when (status) {
    is ChannelStatus.Live -> status.viewers?.let(::formatViewerCount) ?: "?"
    is ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

private fun uptimePart(status: ChannelStatus, nowMs: Long): String = when (status) {
    is ChannelStatus.Live -> status.startedAtMs?.let { formatChannelUptime(nowMs - it) } ?: "?"
    is ChannelStatus.Offline -> "--:--"
    ChannelStatus.Unknown -> "?"
}

/** Thousands-grouped count, e.g. 1234 → "1,234". */
fun formatViewerCount(n: Int): String = "%,d".format(Locale.US, n.coerceAtLeast(0))

/** `m:ss` under an hour, `h:mm:ss` from 1h up, e.g. 75s → "1:15", 3661s → "1:01:01". */
fun formatChannelUptime(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Locale.US keeps ASCII digits whatever the device locale. For example, 3599s gives "59:59"
    // and 3600s gives "1:00:00".
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
}
