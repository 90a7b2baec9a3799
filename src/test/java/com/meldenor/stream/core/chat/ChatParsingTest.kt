/*
 * Feeds literal Kick, Rumble and YouTube payloads to the chat parsing functions and compares their
 * output by equality. The output covers segments, badges, event lines, removals, live state, page
 * tokens, backoff classes and normalised ids. Kick event frames and the Rumble window take nowMs
 * and a zone as arguments, so the expected times do not depend on the machine running the tests.
 * Timestamps are checked as epoch milliseconds.
 */
package com.meldenor.stream.core.chat

import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatParsingTest {

    @Test
    fun kickMessageAndEventFramesGiveSegmentsAndLines() {
        // Outer spaces are trimmed. The emote tag becomes an Emote segment carrying its id and
        // name, and the spaces around it stay on the neighbouring Text segments.
        assertEquals(
            listOf(ChatSegment.Text("hi "), ChatSegment.Emote("37226", "KEKW"), ChatSegment.Text(" there")),
            "  hi [emote:37226:KEKW] there ".parseChatSegments(200),
        )
        val sender = JSONObject(
            """{"identity":{"badges":[{"type":"subscriber","text":"Sub","count":4}]}}""",
        )
        // The tiers arrive out of order. A count of 4 is expected to pick the 3-month image, since
        // 1 and 3 are at or below the count and 6 is above it.
        val tiers = parseSubscriberBadgeTiers(
            JSONObject(
                """{"subscriber_badges":[{"months":3,"badge_image":{"src":"https://x/3.png"}},
                   {"months":1,"badge_image":{"src":"https://x/1.png"}},{"months":6,"badge_image":{"src":"http://x/6.png"}}]}""",
            ),
        )
        assertEquals(listOf(ChatBadge("subscriber", "Sub", "https://x/3.png")), parseKickBadges(sender, tiers))

        // The user input's emote tag is reduced to its name in the content text. The frame has no
        // timestamp of its own, so epochMs comes from nowMs.
        val redeem = parseKickEventFrame(
            "RewardRedeemedEvent",
            JSONObject("""{"username":"ann","reward_title":"Hydrate","user_input":"now [emote:1:Pog]"}"""),
            nowMs = 1_000L, idSuffix = 7, maxName = 40, maxContent = 200,
        )!!
        assertEquals(ChatEventKind.REDEMPTION, redeem.event)
        assertEquals("ann redeemed Hydrate: now Pog", redeem.content)
        assertEquals(1_000L, redeem.epochMs)
        // The first segment of an event line is expected to be flagged as an attachment separator.
        assertTrue((redeem.segments.first() as ChatSegment.Text).isAttachmentSeparator)
        // A permanent ban becomes a removal of every line from the user named in the nested user
        // object.
        assertEquals(
            ChatRemoval.AllFromSender("troll", ChatRemovalReason.BANNED),
            parseKickRemovalFrame("App\\Events\\UserBannedEvent", JSONObject("""{"user":{"username":"troll"},"permanent":true}"""), 40),
        )
    }

    @Test
    fun rumbleWindowParsesMessagesRantsGiftsAndLiveState() {
        val body = """{"livestreams":[{"is_live":true,"chat":{
            "recent_messages":[{"username":"bob","text":"yo :r+smile:","created_on":"2024-05-01T10:00:00+00:00"}],
            "recent_rants":[{"username":"cat","text":"gg","created_on":"2024-05-01T10:01:00+00:00","amount_cents":500}]}}],
            "gifted_subs":{"recent_gifted_subs":[{"purchased_by":"dan","total_gifts":3,"gift_type":"sub","video_id":9}]}}"""
        // The zone is UTC, so the HH:mm label matches the +00:00 offset in created_on.
        val window = parseRumbleChatWindow(body, ZoneOffset.UTC, nowMs = 5L)
        assertEquals(true, window.isLive)
        // The window is expected to yield exactly three lines in this order: the chat message, the
        // rant and the gift.
        val (msg, rant, gift) = window.messages
        assertEquals("bob", msg.sender)
        // The ":r+smile:" token becomes Text "smile" marked as coming from an emote, separate from
        // the plain "yo " text.
        assertEquals(listOf(ChatSegment.Text("yo "), ChatSegment.Text("smile", fromEmote = true)), msg.segments)
        assertEquals("10:00", msg.time)
        assertEquals(1_714_557_600_000L, msg.epochMs)
        // 500 cents is shown as $5.
        assertEquals("cat ranted $5: gg", rant.content)
        assertEquals(ChatEventKind.GIFT, gift.event)
        // An empty livestreams array means offline (false), while a body that is not JSON leaves
        // the live state unknown (null).
        assertEquals(false, parseRumbleChatWindow("""{"livestreams":[]}""").isLive)
        assertNull(parseRumbleChatWindow("not json").isLive)
        // Gifts seen on the first live poll are backlog; later repeats are dropped too.
        val seen = LinkedHashSet<String>()
        // Both calls keep 2 of the 3 messages, so the single gift is dropped on the first live
        // poll and again on the next; seen is shared between the two calls.
        assertEquals(2, filterRumbleGifts(window.messages, seen, isFirstLiveObservation = true, cap = 10).size)
        assertEquals(2, filterRumbleGifts(window.messages, seen, isFirstLiveObservation = false, cap = 10).size)
    }

    @Test
    fun youTubeChatPageGivesMessagesTokenAndInterval() {
        val page = parseYouTubeChat(
            """{"nextPageToken":"tok2","pollingIntervalMillis":4000,"items":[
              {"id":"m1","snippet":{"type":"textMessageEvent","publishedAt":"2024-05-01T10:00:00.5Z","displayMessage":"hello"},
               "authorDetails":{"displayName":"Eve","channelId":"UC1","isChatModerator":true}},
              {"id":"m2","snippet":{"type":"superChatEvent","publishedAt":"2024-05-01T10:00:01Z",
               "superChatDetails":{"amountDisplayString":"€5.00","userComment":"love it"}},"authorDetails":{"displayName":"Fay"}},
              {"id":"m3","snippet":{"type":"tombstone"}}]}""",
        )!!
        assertEquals("tok2", page.nextPageToken)
        assertEquals(4000L, page.pollingIntervalMillis)
        assertNull(page.offlineAt)
        // The tombstone item produces no message, so only m1 and m2 come back.
        assertEquals(listOf("m1", "m2"), page.messages.map { it.id })
        val (text, superChat) = page.messages
        assertEquals(ChatPlatform.YOUTUBE, text.platform)
        // The ".5" fraction of a second adds 500 ms to the whole-second instant.
        assertEquals(1_714_557_600_500L, text.epochMs)
        // isChatModerator true becomes a "moderator" badge.
        assertEquals(listOf("moderator"), text.badges.map { it.type })
        assertEquals("Fay sent €5.00: love it", superChat.content)
        assertEquals(ChatEventKind.SUPER_CHAT, superChat.event)
        // A body that is not JSON gives a null page instead of an exception.
        assertNull(parseYouTubeChat("<html>"))

        val info = parseYouTubeVideoInfo(
            """{"items":[{"snippet":{"channelId":"UC9"},"liveStreamingDetails":{"activeLiveChatId":"chat1"}}]}""",
        )
        assertEquals(YouTubeVideoInfo("chat1", "UC9"), info)
        val quota = """{"error":{"errors":[{"reason":"quotaExceeded"}]}}"""
        // quotaExceeded is read from the nested errors list and classed as QUOTA. A named reason
        // such as liveChatEnded is OTHER_ERROR, and whatever reason an empty error object yields
        // is classed as TRANSIENT.
        assertEquals(YouTubeBackoffClass.QUOTA, youTubeBackoffClass(youTubeChatErrorReason(quota)))
        assertEquals(YouTubeBackoffClass.OTHER_ERROR, youTubeBackoffClass("liveChatEnded"))
        assertEquals(YouTubeBackoffClass.TRANSIENT, youTubeBackoffClass(youTubeChatErrorReason("{}")))
    }

    @Test
    fun youTubeIdsHandlesAndStartTimesNormalise() {
        // The bare id, the short link with a time parameter, the watch URL with extra query
        // parameters, and the live and shorts paths all give the same id. The URL is passed as the
        // assertion message, so a failure names the input that broke.
        for (url in listOf(
            "dQw4w9WgXcQ", "https://youtu.be/dQw4w9WgXcQ?t=3", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&x=1",
            "https://youtube.com/live/dQw4w9WgXcQ", "https://youtube.com/shorts/dQw4w9WgXcQ",
        )) assertEquals(url, "dQw4w9WgXcQ", extractYouTubeVideoId(url))
        // A channel handle URL has no video id.
        assertNull(extractYouTubeVideoId("https://youtube.com/@chan"))
        // The handle keeps its case and dots, and the trailing /live path is dropped.
        assertEquals("@Chan.Name", normalizeYouTubeHandle("https://www.youtube.com/@Chan.Name/live"))
        assertEquals("@chan", normalizeYouTubeHandle("chan"))
        // A space makes the handle invalid.
        assertNull(normalizeYouTubeHandle("@a b"))
        // Without an offset, the time is read as UTC: it gives the same instant as the Rumble and
        // YouTube 10:00 cases above. The +02:00 form is 7_200_000 ms, two hours, earlier.
        assertEquals(1_714_557_600_000L, parseChannelStartMs("2024-05-01 10:00:00"))
        assertEquals(1_714_550_400_000L, parseChannelStartMs("2024-05-01T10:00:00+02:00"))
        // A blank string gives null.
        assertNull(parseChannelStartMs(" "))
    }
}
