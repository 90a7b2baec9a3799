package com.meldenor.stream.ui

/** What [rumblePollAction] tells the status poll to do. */
enum class RumblePollAction { CLEAR_AND_STOP, STOP, LEAVE, RESTART }

/**
 * The checks run in order. A blank URL beats every other flag, and a running poll on the same URL
 * is left alone rather than restarted.
 */
fun rumblePollAction(urlBlank: Boolean, anythingWanted: Boolean, pollActive: Boolean, samePolledUrl: Boolean): RumblePollAction =
    when {
        urlBlank -> RumblePollAction.CLEAR_AND_STOP
        !anythingWanted -> RumblePollAction.STOP
        pollActive && samePolledUrl -> RumblePollAction.LEAVE
        else -> RumblePollAction.RESTART
    }

fun rumbleBadgeWanted(resumed: Boolean, uiVisible: Boolean, anyBadgeEnabled: Boolean): Boolean =
    resumed && uiVisible && anyBadgeEnabled

// The chat interval applies whenever chat is wanted; otherwise the badge interval.
fun rumbleStatusPollIntervalMs(chatWanted: Boolean, chatMs: Long, badgeMs: Long): Long =
    if (chatWanted) chatMs else badgeMs
