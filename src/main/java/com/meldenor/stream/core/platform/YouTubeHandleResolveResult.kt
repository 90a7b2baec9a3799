package com.meldenor.stream.core.platform

/** Outcome of [resolveYouTubeHandleToLiveVideo]. */
sealed interface YouTubeHandleResolveResult {
    /** The handle is broadcasting right now; [videoId] is its live video. */
    data class Ok(val videoId: String) : YouTubeHandleResolveResult

    /** The handle resolved to a channel but it isn't live right now. */
    data object NotLive : YouTubeHandleResolveResult

    /** The handle didn't resolve to any channel. */
    data object ChannelNotFound : YouTubeHandleResolveResult

    /** No response or an unsuccessful one. [body] is the error body when a response arrived. */
    data class TransportError(val body: String? = null) : YouTubeHandleResolveResult
}
