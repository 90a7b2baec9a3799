package com.meldenor.stream.core.chat

/**
 * Live status of one platform, with whatever stats the platform publishes
 * (likes, dislikes, followers, subscribers — `null` when it doesn't).
 */
sealed interface ChannelStatus {
    /** Status isn't known. */
    data object Unknown : ChannelStatus

    /**
     * Channel exists but isn't live. [followers] is carried past offline so
     * it can still be shown; null when not reported.
     */
    data class Offline(val followers: Int? = null) : ChannelStatus

    /**
     * Channel is live with the given viewer count + optional engagement
     * stats. Each extra field is null when the platform doesn't report it.
     *
     * [startedAtMs] is the epoch-millis the stream went live, when the API
     * reports it. Null = unknown.
     */
    data class Live(
        val viewers: Int?,
        val startedAtMs: Long? = null,
        val likes: Int? = null,
        val dislikes: Int? = null,
        val followers: Int? = null,
        val subscribers: Int? = null,
    ) : ChannelStatus
}
