package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.YouTubeBackoffClass
import com.meldenor.stream.core.chat.youTubeBackoffClass
import com.meldenor.stream.core.chat.youTubeChatErrorReason

/** What [youTubePollAction] tells the poll owner to do. */
internal enum class YouTubePollAction { CLEAR_AND_STOP, STOP, LEAVE, RESTART }

/**
 * Decide the YouTube-poll action from a snapshot of the inputs that drive it.
 *
 * An empty config clears and stops, an unwanted poll stops, an active poll of the
 * same config is left alone, and anything else restarts.
 */
internal fun youTubePollAction(
    configEmpty: Boolean,
    wanted: Boolean,
    pollActive: Boolean,
    samePolledConfig: Boolean,
): YouTubePollAction = when {
    // This is checked first, so an empty config clears and stops even while polling is wanted.
    configEmpty -> YouTubePollAction.CLEAR_AND_STOP
    !wanted -> YouTubePollAction.STOP
    // Both conditions must hold. An inactive poll of the same config still restarts.
    pollActive && samePolledConfig -> YouTubePollAction.LEAVE
    else -> YouTubePollAction.RESTART
}

/**
 * Map a failed YouTube chat poll to the gap to wait before retrying.
 *
 * Quota errors back off to [quotaBackoffMs], other API errors to [errorBackoffMs],
 * and transient errors use [transientBackoffMs].
 */
internal fun backoffFor(
    body: String?,
    base: Long,
    consecutiveFailures: Int,
    quotaBackoffMs: Long,
    errorBackoffMs: Long,
    escalateAfter: Int,
    settled: Long,
): Long = when (youTubeBackoffClass(body?.let { youTubeChatErrorReason(it) })) {
    YouTubeBackoffClass.QUOTA -> quotaBackoffMs
    YouTubeBackoffClass.OTHER_ERROR -> errorBackoffMs
    // Only transient failures look at the failure count. With escalateAfter = 3, failures 1 and 2
    // wait base, and 3 onward wait settled.
    YouTubeBackoffClass.TRANSIENT ->
        transientBackoffMs(consecutiveFailures, base, escalateAfter, settled)
}

/** Transient errors stay at [base] until they persist past [escalateAfter], then use [settled]. */
internal fun transientBackoffMs(
    consecutiveFailures: Int,
    base: Long,
    escalateAfter: Int,
    settled: Long,
): Long = if (consecutiveFailures >= escalateAfter) settled else base
