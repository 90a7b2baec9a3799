package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.firstLiveStream
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Parses a Rumble media JSON response into a [ChannelStatus].
 *
 * - **a live stream entry present** → [ChannelStatus.Live] with the viewer count from the entry's
 *   `watching_now`, the start time from `created_on` (falling back to `created_at`) parsed by
 *   [parseChannelStartMs], likes/dislikes from the entry, and the follower and subscriber counts
 *   from the top-level `followers.num_followers` and `subscribers.num_subscribers`. Missing fields
 *   are reported as null.
 * - **no live stream entry** → [ChannelStatus.Offline].
 *
 * Null when [json] is null, blank or unparseable.
 */
fun parseRumbleStatus(json: String?): ChannelStatus? {
    if (json.isNullOrBlank()) return null
    // Any parse error becomes null. Because runCatching is inline, the return inside it leaves
    // parseRumbleStatus directly.
    return runCatching {
        val root = JSONObject(json)
        // The per-stream fields are nested in the first live stream entry, not at the root.
        val stream = firstLiveStream(root)
        // No live stream ⇒ offline.
        if (stream == null) return ChannelStatus.Offline()
        ChannelStatus.Live(
            viewers = stream.readCount("watching_now"),
            startedAtMs = parseChannelStartMs(stream.readString("created_on") ?: stream.readString("created_at")),
            likes = stream.readCount("likes"),
            dislikes = stream.readCount("dislikes"),
            followers = root.optJSONObject("followers")?.readCount("num_followers"),
            subscribers = root.optJSONObject("subscribers")?.readCount("num_subscribers"),
        )
    }.getOrNull()
}

/**
 * The channel's display name from the top-level `channel_name` key, or null when [json] is
 * null, blank or unparseable, or the name is absent or blank.
 */
fun parseRumbleChannelName(json: String?): String? {
    if (json.isNullOrBlank()) return null
    return runCatching { JSONObject(json).readString("channel_name") }.getOrNull()
}

/** A numeric field: null when absent or JSON-null, otherwise `optInt` with a 0 fallback. */
private fun JSONObject.readCount(key: String): Int? {
    // A present value that isn't a number reads as 0, not null.
    if (!has(key) || isNull(key)) return null
    return optInt(key, 0) // `has`/`isNull` above guarantee the value is present + non-null
}

/** A string field: null when absent, JSON-null, or blank. */
private fun JSONObject.readString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // A non-string value such as a number is returned as its text, so 5 becomes "5".
    return optString(key, "").ifBlank { null }
}
