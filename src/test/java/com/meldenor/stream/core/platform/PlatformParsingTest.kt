/*
 * Checks the parsing and formatting helpers behind the channel badges and the Twitch, YouTube and
 * Rumble integrations. These cover badge text, device-code and token responses, refresh timing,
 * stream status bodies and YouTube handle resolution. Each helper takes a body or status code and
 * returns a value or null, so the tests feed literal JSON and compare results. Only the handle
 * resolver does I/O, through an HttpClient the test fakes with answers given in call order.
 */
package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformParsingTest {

    @Test
    fun channelPillJoinsPartsPerStatus() {
        val live = ChannelStatus.Live(viewers = 1234, startedAtMs = 0L, likes = 10, dislikes = 2, followers = 533)
        // 1234 viewers are grouped as 1,234, and 3_661_000 ms since a start of 0 is 1 h 1 min 1 s.
        // Likes and followers stay out because showSentiment and showFollowers are left at their
        // defaults.
        assertEquals("K 1,234 🔴 1:01:01", buildChannelBadge(live, true, true, nowMs = 3_661_000L, marker = "K"))
        assertEquals(
            "R - ⚪ --:-- · 👍 - 👎 - · 👥 7",
            buildChannelBadge(ChannelStatus.Offline(7), true, true, 0L, "R", showSentiment = true, showFollowers = true),
        )
        // With both leading flags false there is no badge at all, only null.
        assertNull(buildChannelBadge(live, false, false, 0L, "K"))
    }

    @Test
    fun twitchDeviceCodeTokenAndHelixResponses() {
        val code = parseDeviceCodeResponse(
            """{"device_code":"dc","user_code":"ABCD","verification_uri":"https://twitch.tv/activate","interval":0}""",
        )
        // An interval of 0 comes back as 1, and the absent expiry takes 1800.
        assertEquals(DeviceCodeResponse("dc", "ABCD", "https://twitch.tv/activate", 1, 1800), code)
        // Without a user code and URI the body is rejected.
        assertNull(parseDeviceCodeResponse("""{"device_code":"dc"}"""))

        assertEquals(
            TokenGrantResult.Success(TwitchTokens("a", "r", 1_000L + 3_600_000L)),
            parseTokenResponse(true, 200, """{"access_token":"a","refresh_token":"r","expires_in":3600}""", nowMs = 1_000L),
        )
        assertEquals(TokenGrantResult.AuthorizationPending, parseTokenResponse(false, 400, """{"message":"authorization_pending"}""", 0))
        // A 429 means slow down whatever the body says.
        assertEquals(TokenGrantResult.SlowDown, parseTokenResponse(false, 429, "", 0))
        val expired = parseTokenResponse(false, 400, """{"message":"expired_token"}""", 0) as TokenGrantResult.Failure
        // An expired code is a final failure, while a 503 is treated as transient.
        assertFalse(expired.isTransient)
        assertTrue((parseTokenResponse(false, 503, "oops", 0) as TokenGrantResult.Failure).isTransient)
        // 1_400_000 ms before expiry calls for a refresh, while 2_400_000 ms does not.
        assertTrue(shouldRefresh(expiryMs = 14_400_000L, nowMs = 13_000_000L, issuedAtMs = 1L))
        assertFalse(shouldRefresh(expiryMs = 14_400_000L, nowMs = 12_000_000L, issuedAtMs = 1L))

        assertEquals(
            ChannelStatus.Live(42, 1_714_557_600_000L),
            parseHelixStreamStatus("""{"data":[{"viewer_count":42,"started_at":"2024-05-01T10:00:00Z"}]}"""),
        )
        assertEquals(ChannelStatus.Offline(), parseHelixStreamStatus("""{"data":[]}"""))
        // An empty data array means offline, but a body with no data key is unreadable and gives
        // null.
        assertNull(parseHelixStreamStatus("""{}"""))
    }

    @Test
    fun youTubeHandleResolvesThroughChannelsThenSearch() = runBlocking {
        val asked = mutableListOf<String>()
        fun http(vararg answers: HttpResponse?) = object : HttpClient {
            var n = 0
            override suspend fun get(url: String, headers: Map<String, String>): HttpResponse? {
                asked += url
                // answers[n++] throws once the answers run out. The one-answer cases below
                // therefore also prove that no second request is made.
                return answers[n++]
            }
        }
        val channels = HttpResponse(200, """{"items":[{"id":"UC1"}]}""")
        assertEquals(
            YouTubeHandleResolveResult.Ok("vid12345678"),
            resolveYouTubeHandleToLiveVideo(http(channels, HttpResponse(200, """{"items":[{"id":{"videoId":"vid12345678"}}]}""")), "k", "@me"),
        )
        // The handle's @ is URL-encoded in the channels query, and the id found there is sent on
        // to the search request.
        assertTrue(asked[0].contains("forHandle=%40me") && asked[1].contains("channelId=UC1"))
        assertEquals(YouTubeHandleResolveResult.NotLive, resolveYouTubeHandleToLiveVideo(http(channels, HttpResponse(200, """{"items":[]}""")), "k", "@me"))
        assertEquals(YouTubeHandleResolveResult.ChannelNotFound, resolveYouTubeHandleToLiveVideo(http(HttpResponse(200, "{}")), "k", "@x"))
        // A non-200 status carries its body as the error text, and no response at all gives an
        // empty TransportError.
        assertEquals(YouTubeHandleResolveResult.TransportError("quota"), resolveYouTubeHandleToLiveVideo(http(HttpResponse(403, "quota")), "k", "@x"))
        assertEquals(YouTubeHandleResolveResult.TransportError(), resolveYouTubeHandleToLiveVideo(http(null), "k", "@x"))
    }

    @Test
    fun youTubeAndRumbleStatusBodies() {
        assertEquals(
            ChannelStatus.Live(viewers = 12, startedAtMs = 1_714_557_600_000L),
            parseYouTubeStatus("""{"items":[{"liveStreamingDetails":{"actualStartTime":"2024-05-01T10:00:00Z","concurrentViewers":"12"}}]}"""),
        )
        assertEquals(
            ChannelStatus.Offline(),
            parseYouTubeStatus("""{"items":[{"liveStreamingDetails":{"actualStartTime":"2024-05-01T10:00:00Z","actualEndTime":"x"}}]}"""),
        )
        val rumble = """{"channel_name":"Chan","followers":{"num_followers":5},"subscribers":{"num_subscribers":2},
            "livestreams":[{"is_live":false},{"is_live":true,"watching_now":9,"likes":3,"dislikes":1,"created_on":"2024-05-01T10:00:00+00:00"}]}"""
        // The first livestream is not live, so the second supplies viewers, start, likes and
        // dislikes. Followers 5 and the 2 from num_subscribers fill the last two fields, and the
        // +00:00 offset gives the same millis as Z.
        assertEquals(ChannelStatus.Live(9, 1_714_557_600_000L, 3, 1, 5, 2), parseRumbleStatus(rumble))
        assertEquals("Chan", parseRumbleChannelName(rumble))
        assertEquals(ChannelStatus.Offline(), parseRumbleStatus("""{"livestreams":[]}"""))
    }
}
