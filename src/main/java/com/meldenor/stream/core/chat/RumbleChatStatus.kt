package com.meldenor.stream.core.chat

/** Why a poll of a chat source failed, as far as its HTTP status tells. */
enum class RumbleFailureKind {
    /** No status (transport error) or one that tells nothing more. */
    UNKNOWN,
    /** 401 / 403: the key or URL was refused. */
    AUTH,
    NOT_FOUND,
    RATE_LIMITED,
    SERVER,
}

fun rumbleFailureKindForHttpCode(code: Int): RumbleFailureKind = when (code) {
    401, 403 -> RumbleFailureKind.AUTH
    404, 410 -> RumbleFailureKind.NOT_FOUND
    429 -> RumbleFailureKind.RATE_LIMITED
    in 500..599 -> RumbleFailureKind.SERVER
    else -> RumbleFailureKind.UNKNOWN
}

/** Across a failure streak the first specific kind is kept; UNKNOWN never replaces one. */
fun accumulatedRumbleFailureKind(prev: RumbleFailureKind?, new: RumbleFailureKind): RumbleFailureKind =
    if (prev == null || prev == RumbleFailureKind.UNKNOWN) new else prev

/** A polled source's status after one poll, and the failure streak to carry into the next. */
data class ChatPollStatus(val status: ChatStatus, val failureStreak: Int)

/**
 * Status after one poll of a polled chat: success is Connected and clears the streak. A failure
 * grows the streak; below [decay] the current status stays (Disabled becomes Connecting), from
 * [decay] on it is Reconnecting with the streak as the attempt.
 */
fun nextRumbleChatStatus(current: ChatStatus, ok: Boolean, failures: Int, decay: Int): ChatPollStatus {
    if (ok) return ChatPollStatus(ChatStatus.Connected, 0)
    val streak = failures + 1
    val status = when {
        streak >= decay -> ChatStatus.Reconnecting(streak)
        current is ChatStatus.Disabled -> ChatStatus.Connecting
        else -> current
    }
    return ChatPollStatus(status, streak)
}

/**
 * As [nextRumbleChatStatus], but a streak reaching [decay] makes Rumble chat Unavailable, flagged
 * as a credential issue when [kind] says the key or URL was refused or not found.
 */
fun rumbleChatStatusWithUnavailable(
    current: ChatStatus,
    pollOk: Boolean,
    failures: Int,
    decay: Int,
    kind: RumbleFailureKind?,
): ChatPollStatus {
    val next = nextRumbleChatStatus(current, pollOk, failures, decay)
    if (next.status !is ChatStatus.Reconnecting) return next
    val credentialIssue = kind == RumbleFailureKind.AUTH || kind == RumbleFailureKind.NOT_FOUND
    return next.copy(status = ChatStatus.Unavailable(credentialIssue))
}
