package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Interpret a YouTube `videos.list?part=liveStreamingDetails` response. A video is live when
 * `actualStartTime` is present and there is no `actualEndTime`; Live status then carries the
 * current `concurrentViewers` (or no count when absent).
 *
 * Returns null for a null/blank/malformed body or a missing `items` (keep last status), Offline
 * for an empty `items` (unknown id), else Live/Offline from the start−end state.
 */
fun parseYouTubeStatus(json: String?): ChannelStatus? {
    // A null or blank body skips parsing and keeps the last status.
    if (json.isNullOrBlank()) return null
    return runCatching {
        // runCatching is inline, so these returns exit parseYouTubeStatus directly.
        val items = JSONObject(json).optJSONArray("items") ?: return null
        // Only the first item counts. Without liveStreamingDetails, the result is Offline.
        val details = items.optJSONObject(0)?.optJSONObject("liveStreamingDetails")
            ?: return ChannelStatus.Offline()
        val start = details.readString("actualStartTime")
        val end = details.readString("actualEndTime")
        if (start == null || end != null) return ChannelStatus.Offline()
        // concurrentViewers is read as text, so a non-numeric or out-of-Int-range value gives no
        // count.
        ChannelStatus.Live(
            viewers = details.readString("concurrentViewers")?.toIntOrNull(),
            startedAtMs = parseChannelStartMs(start),
        )
    }.getOrNull()
}

/** A JSON string field, normalising absent/JSON-null/blank to null. */
private fun JSONObject.readString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").ifBlank { null }
