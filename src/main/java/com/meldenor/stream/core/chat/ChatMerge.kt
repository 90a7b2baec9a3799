package com.meldenor.stream.core.chat

/** Max lines kept in the merged buffer. */
private const val MERGED_CHAT_CAP = 120

/**
 * Folds divider-time stamping + merging + hide-filtering into one stream.
 *
 * Stamped divider times carry the epoch-ms of the adjacent real message
 * so they sort and prune correctly against real messages.
 *
 * De-dups cross-platform with [isDivider] + platform + id as the key so a
 * divider from one platform can't eat another platform's divider that
 * shares its id.
 *
 * Hidden entries are filtered AFTER the timestamp merge so cross-platform
 * ordering stays correct. Capped at [MERGED_CHAT_CAP].
 *
 * Chat filters (bots / emote-only / commands / emoji-only / removed) apply
 * to the merged stream too.
 */
fun mergeChatMessages(
    kick: List<ChatMessage>,
    twitch: List<ChatMessage>,
    rumble: List<ChatMessage>,
    youtube: List<ChatMessage> = emptyList(),
    hideBots: Boolean = false,
    hideEmoteOnly: Boolean = false,
    hideCommands: Boolean = false,
    hideEmojiOnly: Boolean = false,
    hideRemoved: Boolean = false,
): List<ChatMessage> {
    if (kick.isEmpty() && twitch.isEmpty() && rumble.isEmpty() && youtube.isEmpty()) {
        return emptyList()
    }
    // Untimed entries sort last. The sort is stable, so equal times keep the kick, twitch, rumble,
    // youtube concatenation order. distinctBy keeps the first, earliest copy of each key.
    val merged = (stampDividerTimes(kick) + stampDividerTimes(twitch) + stampDividerTimes(rumble) + stampDividerTimes(youtube))
        .sortedBy { it.epochMs ?: Long.MAX_VALUE }
        .distinctBy { Triple(it.isDivider, it.platform, it.id) }
    val bots = if (hideBots) filterHiddenBots(merged, true) else merged
    val emoteOnly = if (hideEmoteOnly) filterEmoteOnly(bots, true) else bots
    val commands = if (hideCommands) filterCommands(emoteOnly, true) else emoteOnly
    val emojiOnly = if (hideEmojiOnly) filterEmojiOnly(commands, true) else commands
    val removed = if (hideRemoved) filterRemoved(emojiOnly, true) else emojiOnly
    // The cap is applied after filtering, so it keeps the newest 120 visible lines rather than 120
    // raw ones.
    return removed.takeLast(MERGED_CHAT_CAP)
}

private fun stampDividerTimes(list: List<ChatMessage>): List<ChatMessage> {
    // When no divider lacks a time, the input list is returned unchanged.
    if (list.none { it.isDivider && it.epochMs == null }) return list
    return list.mapIndexed { i, m ->
        if (m.isDivider && m.epochMs == null) {
            // The next real message is preferred. If none follows, or the next real message has no
            // time, the previous real message's time is used instead.
            val neighbor = list
                .subList(i + 1, list.size)
                .firstOrNull { !it.isDivider }
                ?.epochMs
                ?: list
                    .subList(0, i)
                    .lastOrNull { !it.isDivider }
                    ?.epochMs
            // A divider with no timed real neighbour stays null and therefore sorts to the end.
            if (neighbor != null) m.copy(epochMs = neighbor) else m
        } else {
            m
        }
    }
}

/**
 * Roll up three (or four) per-platform statuses into one label.
 *
 * Priority across configured platforms:
 * 1. Any Connected → Connected (best signal wins)
 * 2. Any Connecting / Disabled → Connecting
 * 3. Any Reconnecting → Reconnecting with the highest attempt
 * 4. Any Unavailable → Unavailable (credential issue if any has one)
 * 5. Otherwise → NotFound
 *
 * An unconfigured platform contributes neither positives nor negatives.
 */
fun aggregateChatStatus(
    kickStatus: ChatStatus,
    kickConfigured: Boolean,
    twitchStatus: ChatStatus,
    twitchConfigured: Boolean,
    rumbleStatus: ChatStatus,
    rumbleConfigured: Boolean,
    youtubeStatus: ChatStatus = ChatStatus.Disabled,
    youtubeConfigured: Boolean = false,
): ChatStatus {
    val seen = buildList {
        if (kickConfigured) add(kickStatus)
        if (twitchConfigured) add(twitchStatus)
        if (rumbleConfigured) add(rumbleStatus)
        if (youtubeConfigured) add(youtubeStatus)
    }
    // Disabled here means nothing is configured. A configured platform reporting Disabled counts
    // as Connecting instead.
    if (seen.isEmpty()) return ChatStatus.Disabled
    if (seen.any { it is ChatStatus.Connected })    return ChatStatus.Connected
    if (seen.any { it is ChatStatus.Connecting || it is ChatStatus.Disabled }) return ChatStatus.Connecting
    val reconnecting = seen.filterIsInstance<ChatStatus.Reconnecting>()
    // For example, attempts 2 and 5 roll up to Reconnecting(5).
    if (reconnecting.isNotEmpty()) return ChatStatus.Reconnecting(attempt = reconnecting.maxOf { it.attempt })
    val unavailable = seen.filterIsInstance<ChatStatus.Unavailable>()
    if (unavailable.isNotEmpty()) return ChatStatus.Unavailable(credentialIssue = unavailable.any { it.credentialIssue })
    return ChatStatus.NotFound
}
