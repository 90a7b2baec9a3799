/*
 * Checks the chat rules that sit between the transports and the screen, mostly as plain functions
 * over lists and small state values, so each test feeds literals and compares results. Rules that
 * carry state, such as TTS planning, failure streaks and the reconnect ladders, are driven in
 * sequences where each call's returned state becomes the next call's input, which is the order
 * callers have to keep. The 7TV rules instead update maps passed in by the caller, and the emote
 * decoration reuses results through a ThirdPartyEmoteCache.
 */
package com.meldenor.stream.core.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatRulesTest {

    /**
     * Builds a line that is on Kick unless told otherwise. A null time stands for an untimed line.
     */
    private fun msg(id: String, at: Long?, platform: ChatPlatform = ChatPlatform.KICK, sender: String = "u", content: String = "hi") =
        ChatMessage(id = id, sender = sender, content = content, epochMs = at, platform = platform)

    @Test
    fun mergeOrdersByTimeDedupsPerPlatformAndFilters() {
        // The divider has no timestamp of its own.
        val divider = ChatMessage(id = "d", sender = "", content = "loaded from history", isDivider = true)
        val merged = mergeChatMessages(
            kick = listOf(msg("1", 10), divider, msg("2", 30)),
            twitch = listOf(msg("1", 20, ChatPlatform.TWITCH), msg("1", 20, ChatPlatform.TWITCH)),
            rumble = listOf(msg("r", null, ChatPlatform.RUMBLE)),
            youtube = listOf(msg("y", 25, ChatPlatform.YOUTUBE, sender = "Nightbot", content = "!uptime")),
        )
        // Lines are ordered by time, with the untimed Rumble line last. The two identical Twitch
        // lines collapse to one, while Kick "1" and Twitch "1" both stay, so duplicates are judged
        // per platform. The command-like YouTube line is kept because every hide filter is off by
        // default.
        assertEquals(listOf("1", "1", "y", "d", "2", "r"), merged.map { it.id })
        // Index 3 is the divider, which is expected to take 30, the time of the line after it, so
        // it sorts just ahead of that line.
        assertEquals(30L, merged[3].epochMs)
        // The expected survivors show what each flag removes: "!so x" is a command, "😀 🎉" is
        // emoji-only, and the Twitch line made only of an Emote segment is emote-only.
        val hidden = mergeChatMessages(
            kick = listOf(msg("a", 1, content = "!so x"), msg("b", 2, content = "😀 🎉"), msg("c", 3)),
            twitch = listOf(msg("e", 4, ChatPlatform.TWITCH).copy(segments = listOf(ChatSegment.Emote("1", "Kappa")))),
            rumble = listOf(msg("f", 5, ChatPlatform.RUMBLE, sender = "Botrix")),
            hideCommands = true, hideEmojiOnly = true, hideEmoteOnly = true, hideBots = true,
        )
        // Botrix is only a known bot on Kick.
        assertEquals(listOf("c", "f"), hidden.map { it.id })
        // With two platforms reconnecting at attempts 2 and 4, the aggregate reports attempt 4.
        assertEquals(
            ChatStatus.Reconnecting(4),
            aggregateChatStatus(ChatStatus.Reconnecting(2), true, ChatStatus.Reconnecting(4), true, ChatStatus.Connected, false),
        )
    }

    @Test
    fun removalStrikesLinesAndRetentionKeepsNewest() {
        val list = listOf(msg("1", 1, sender = "troll"), msg("2", 2), msg("3", 3, sender = "troll"))
        // Every line from the banned sender is marked BANNED, and other lines keep a null removal.
        val banned = applyChatRemoval(list, ChatRemoval.AllFromSender("troll", ChatRemovalReason.BANNED))
        assertEquals(listOf(ChatRemovalReason.BANNED, null, ChatRemovalReason.BANNED), banned.map { it.removed })
        // When no line matches, the same list instance comes back rather than a copy.
        assertSame(list, applyChatRemoval(list, ChatRemoval.OneMessage("nope", ChatRemovalReason.DELETED)))
        // Passing true to filterRemoved drops the marked lines and leaves only "2".
        assertEquals(listOf("2"), filterRemoved(banned, true).map { it.id })

        val many = (1..10).map { msg("$it", it.toLong()) } + msg("cmd", 11, content = "!hi")
        // The newest five timed lines, 6 to 10, are kept. The command line is also kept, making
        // six, so it is expected to sit outside the count of five.
        assertEquals((6..10).map { "$it" } + "cmd", capChatRetention(many, 5).map { it.id })
    }

    @Test
    fun ttsPlansUnseenLinesAndCensorsUnderEachAction() {
        // The first, unprimed call speaks nothing; it only records the lines already present.
        val first = planChatTts(listOf(msg("1", 1)), emptySet(), primed = false)
        assertTrue(first.toSpeak.isEmpty())
        val next = planChatTts(listOf(msg("1", 1), msg("2", 2), msg("2", 2, ChatPlatform.TWITCH)), first.nextSeen, first.primed)
        assertEquals(listOf(ChatPlatform.KICK, ChatPlatform.TWITCH), next.toSpeak.map { it.platform })

        val line = msg("3", 3, sender = "ann", content = "hi Kappa 😀").copy(
            segments = listOf(ChatSegment.Text("hi "), ChatSegment.Emote("1", "Kappa"), ChatSegment.Text(" 😀")),
        )
        // With emotes and emojis skipped only "hi" remains, and the sender is prefixed with
        // "says".
        assertEquals("ann says hi", ttsUtterance(line, skipEmotes = true, skipEmojis = true, announceSender = true))
        assertEquals("hi Kappa 😀", ttsUtterance(line, skipEmotes = false, skipEmojis = false, announceSender = false))

        val text = "you Darn fool, f**k off"
        // "Darn" matches "darn" regardless of case and becomes a Beep between the spoken parts.
        // With asterisks not counted as matches, "f**k" stays spoken.
        assertEquals(
            listOf(TtsSegment.Speak("you"), TtsSegment.Beep, TtsSegment.Speak("fool, f**k off")),
            censorTtsSegments(text, setOf("darn"), asteriskAsMatch = false, TtsMatchAction.BEEP),
        )
        // FILTER removes the matched word, and with asterisks counted as matches "f**k" goes too.
        // The remaining words are joined by single spaces.
        assertEquals(
            listOf(TtsSegment.Speak("you fool, off")),
            censorTtsSegments(text, setOf("darn"), asteriskAsMatch = true, TtsMatchAction.FILTER),
        )
        // SKIP_MESSAGE drops the whole text when any listed word matches; "DARN" still matches
        // "Darn".
        assertEquals(emptyList<TtsSegment>(), censorTtsSegments(text, setOf("DARN"), false, TtsMatchAction.SKIP_MESSAGE))
        // A listed word that matches nothing leaves the text as a single Speak segment.
        assertEquals(listOf(TtsSegment.Speak(text)), censorTtsSegments(text, setOf("darnit"), false, TtsMatchAction.SKIP_MESSAGE))
        val voice = pickVoiceForSender("Ann", listOf("a", "b", "c"))
        // The same sender in different case gets the same voice, and an empty voice list gives
        // null.
        assertEquals(voice, pickVoiceForSender("ann", listOf("a", "b", "c")))
        assertNull(pickVoiceForSender("ann", emptyList()))
    }

    @Test
    fun thirdPartyEmotesDecorateWordsAndChannelSetsWin() {
        // Both lists hold OMEGALUL; the expected URL shows that the second, channel list wins.
        val emotes = mergeThirdPartyEmotes(
            listOf(ThirdPartyEmote("OMEGALUL", "g1", "bttv", "https://cdn/g1")),
            listOf(ThirdPartyEmote("OMEGALUL", "c1", "7tv", "https://cdn/c1")),
        )
        val cache = ThirdPartyEmoteCache()
        val lines = listOf(msg("1", 1, content = "so OMEGALUL lol"))
        // The word is split out of the text into an Emote segment whose key is the emote's URL.
        val out = withThirdPartyEmotesCached(lines, emotes, cache)
        assertEquals(
            listOf(ChatSegment.Text("so "), ChatSegment.Emote("https://cdn/c1", "OMEGALUL"), ChatSegment.Text(" lol")),
            out.single().segments,
        )
        // A second pass with the same cache returns the very same message object, not a rebuilt
        // one.
        assertSame(out.single(), withThirdPartyEmotesCached(lines, emotes, cache).single())
        // A YouTube emote key that is already a URL passes through unchanged, while a Kick id is
        // expanded to a Kick CDN address.
        assertEquals("https://cdn/c1", emoteUrl("https://cdn/c1", ChatPlatform.YOUTUBE))
        assertEquals("https://files.kick.com/emotes/42/fullsize", emoteUrl("42", ChatPlatform.KICK))
        // Kick gets an icon resource for "VIP", while the Twitch query with "vip" gets none.
        assertEquals(R.drawable.ic_kick_badge_vip, kickBadgeIconRes("VIP", ChatPlatform.KICK))
        assertNull(kickBadgeIconRes("vip", ChatPlatform.TWITCH))
    }

    @Test
    fun failureStreaksDecayToReconnectingOrUnavailable() {
        var kind: RumbleFailureKind? = null
        var status: ChatStatus = ChatStatus.Disabled
        var streak = 0
        // A 401 followed by two 500s: the accumulated kind keeps the credential flavour from the
        // 401. After three failures against a limit of 3, the status is Unavailable with
        // credentialIssue set.
        for (code in listOf(401, 500, 500)) {
            kind = accumulatedRumbleFailureKind(kind, rumbleFailureKindForHttpCode(code))
            val next = rumbleChatStatusWithUnavailable(status, false, streak, 3, kind)
            status = next.status
            streak = next.failureStreak
        }
        assertEquals(ChatStatus.Unavailable(credentialIssue = true), status)
        assertEquals(3, streak)
        // A success resets the status to Connected and the streak to 0.
        assertEquals(ChatPollStatus(ChatStatus.Connected, 0), rumbleChatStatusWithUnavailable(status, true, streak, 3, kind))
        // From Disabled, a first failure shows Connecting. From Connected with a streak of 2, the
        // next failure shows Reconnecting(3).
        assertEquals(ChatStatus.Connecting, nextRumbleChatStatus(ChatStatus.Disabled, false, 0, 3).status)
        assertEquals(ChatStatus.Reconnecting(3), nextRumbleChatStatus(ChatStatus.Connected, false, 2, 3).status)
    }

    @Test
    fun reconnectLadderDoublesAndResetsAfterStableSession() {
        var state = reconnectStart(2_000)
        // Starting at 2000 ms with a 10000 ms ceiling, each drop doubles the wait: 2000, 4000,
        // 8000, then 16000 clipped to 10000 twice.
        val waits = (1..5).map { onDrop(state, 10_000).also { state = it.second }.first }
        assertEquals(listOf(2_000L, 4_000L, 8_000L, 10_000L, 10_000L), waits.map { it.waitMs })
        assertEquals(5, state.attempt)
        // The first call, with the shorter hold and a true flag, leaves the ladder untouched. The
        // second, with a 89000 ms hold and a false flag, returns the starting state.
        assertEquals(state, afterSession(state, sessionHeldMs(1_000, 30_000), true, 2_000))
        assertEquals(reconnectStart(2_000), afterSession(state, sessionHeldMs(1_000, 90_000), false, 2_000))
        // A start of 0 yields 0 held, not 90000.
        assertEquals(0L, sessionHeldMs(0, 90_000))
        // The attempt count stays at 5, and only the wait returns to the 2000 base.
        assertEquals(ReconnectState(5, 2_000), resetBackoff(ReconnectState(5, 0), 2_000))

        // 7TV: a quick graceful close is used as is five times, then the backoff wait applies.
        var busy = 0
        // Each step's busy counter and reconnect state feed the next step. The first five waits
        // are zero, and the sixth is positive.
        val steps = (1..6).map {
            sevenTvNextReconnectStep(0L, state, busy, 30_000).also { step -> busy = step.nextConsecutiveBusyLoopReconnects; state = step.nextReconnect }
        }
        assertEquals(listOf(0L, 0L, 0L, 0L, 0L), steps.take(5).map { it.waitMs })
        assertTrue(steps.last().waitMs > 0)
        // With the random source fixed at 0.5, the MAINTENANCE close code gives 70000 ms. Code
        // 1000 gives no graceful delay.
        assertEquals(70_000L, sevenTvGracefulCloseDelayMs(SevenTvWsCloseCode.MAINTENANCE) { 0.5 })
        assertNull(sevenTvGracefulCloseDelayMs(1000))
    }

    @Test
    fun sevenTvDispatchesResolveAUsersPaintStyle() {
        val cosmetics = mutableMapOf<String, SevenTvPaint>()
        val users = mutableMapOf<String, MutableList<String>>()
        // Creating the cosmetic stores paint p1, a linear gradient at 90 degrees.
        applySevenTvCosmeticDispatch(
            cosmetics, "cosmetic.create",
            org.json.JSONObject(
                """{"object":{"id":"p1","kind":"PAINT","data":{"function":"LINEAR_GRADIENT","angle":90,
                   "stops":[{"at":0,"color":4278190335},{"at":1,"color":255}]}}}""",
            ),
        )
        // The entitlement links the user's Twitch connection name to paint p1.
        applySevenTvEntitlementDispatch(
            users, "entitlement.create",
            org.json.JSONObject(
                """{"object":{"kind":"PAINT","ref_id":"p1","user":{"username":"x","connections":[{"platform":"TWITCH","username":"Ann"}]}}}""",
            ),
            "TWITCH",
        )
        // Looking up "ANN" finds the paint linked to "Ann", so the lookup does not depend on case.
        val style = buildSevenTvPaintStyle(sevenTvActivePaint(cosmetics, users, "ANN")) as SevenTvPaintStyle.Gradient
        assertEquals(90.0, style.angleDeg, 0.0)
        assertEquals(false, style.radial)
        assertEquals(0xFF0000FF.toInt(), style.stops.first().color)
        // The low byte moves to the top: 0xFF000080 becomes 0x80FF0000.
        assertEquals(0x80FF0000.toInt(), sevenTvColorFromInt(0xFF000080.toInt()))
    }
}
