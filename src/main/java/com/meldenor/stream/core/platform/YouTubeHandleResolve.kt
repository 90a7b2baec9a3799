package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.parseYouTubeChannelId
import com.meldenor.stream.core.chat.parseYouTubeLiveVideoId
import java.net.URLEncoder

const val YOUTUBE_CHANNELS_URL = "https://www.googleapis.com/youtube/v3/channels"
const val YOUTUBE_SEARCH_URL = "https://www.googleapis.com/youtube/v3/search"

/**
 * Form-encodes the handle and key, so `@` and other reserved characters can't break the query.
 */
private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * Resolve a YouTube `@handle` to a currently-live video id using the Data API (one key, no OAuth):
 *  1. `channels?forHandle&part=id` → channel id
 *  2. `search?type=video&eventType=live&channelId` → live video id
 *
 * Returns [YouTubeHandleResolveResult.NotLive] when the channel exists but isn't broadcasting;
 * [YouTubeHandleResolveResult.ChannelNotFound] when the handle doesn't resolve.
 */
suspend fun resolveYouTubeHandleToLiveVideo(
    http: HttpClient,
    apiKey: String,
    handle: String,
): YouTubeHandleResolveResult {
    val channelsUrl = "$YOUTUBE_CHANNELS_URL?part=id&forHandle=${encode(handle)}&key=${encode(apiKey)}"
    // Null means no response at all, and it is reported without a body.
    val channelResp = http.get(channelsUrl, emptyMap())
        ?: return YouTubeHandleResolveResult.TransportError()
    if (!channelResp.isSuccessful) return YouTubeHandleResolveResult.TransportError(channelResp.body)
    // A successful reply with no parseable channel id counts as not found, and the search request
    // is then skipped.
    val channelId = parseYouTubeChannelId(channelResp.body)
        ?: return YouTubeHandleResolveResult.ChannelNotFound

    val searchUrl =
        "$YOUTUBE_SEARCH_URL?part=id&type=video&eventType=live&channelId=${encode(channelId)}&key=${encode(apiKey)}"
    val searchResp = http.get(searchUrl, emptyMap())
        ?: return YouTubeHandleResolveResult.TransportError()
    if (!searchResp.isSuccessful) return YouTubeHandleResolveResult.TransportError(searchResp.body)
    // A successful search with no live video id means the channel exists but isn't broadcasting.
    val videoId = parseYouTubeLiveVideoId(searchResp.body)
        ?: return YouTubeHandleResolveResult.NotLive
    return YouTubeHandleResolveResult.Ok(videoId)
}
