/*
 * Runs the chat transports against a MockWebServer whose dispatcher looks up each request path in
 * routes, records it in hits, and answers 404 for any path with no route. socket builds websocket
 * routes that number their sessions, so a scripted server can act one way on the first connection
 * and another way on reconnects. collectUntil gathers a connector's flow up to and including a
 * stop event, under a 20 second timeout. Each test registers its routes, points a connector at the
 * server's URLs, and then asserts both on the emitted events and on the paths in hits, which shows
 * caching and which providers were asked.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatRemoval
import com.meldenor.stream.core.chat.ChatRemovalReason
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTransportsTest {
    private val server = MockWebServer()
    private val client = OkHttpClient()
    private val routes = mutableMapOf<String, () -> MockResponse>()
    /**
     * Synchronised because the dispatcher appends from the server's threads while the test reads
     * the list.
     */
    private val hits = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                hits += path
                return routes[path]?.invoke() ?: MockResponse.Builder().code(404).build()
            }
        }
        // The server starts before each test, so server.url has a port to build from.
        server.start()
    }

    @After
    fun stop() = server.close()

    private fun json(body: String) = MockResponse.Builder().body(body).build()

    /** A websocket endpoint; [onText] answers the client's frames, [onOpen] greets it. */
    private fun socket(onOpen: (WebSocket, Int) -> Unit = { _, _ -> }, onText: (WebSocket, String, Int) -> Unit): () -> MockResponse {
        // The count is per route; n is 1 on the first connection and 2 on the first reconnect.
        val sessions = AtomicInteger()
        return {
            val n = sessions.incrementAndGet()
            MockResponse.Builder().webSocketUpgrade(
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket, n)
                    override fun onMessage(webSocket: WebSocket, text: String) = onText(webSocket, text, n)
                    // Answering a closing frame with a close of our own completes the close
                    // handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                },
            ).build()
        }
    }

    /** Collects [flow] until [last] matches an event (inclusive). */
    private fun <T> collectUntil(flow: Flow<T>, last: (T) -> Boolean): List<T> = runBlocking {
        val seen = mutableListOf<T>()
        // takeWhile stops before emitting the matching item, so each item is added to seen inside
        // the predicate to make the stop event part of the result.
        withTimeout(20_000) { flow.takeWhile { seen += it; !last(it) }.toList() }
        seen
    }

    /**
     * The channel id is 7 and the chatroom id is 9; the socket routes below key on the chatroom
     * id.
     */
    private val kickChannel = """{"id":7,"chatroom":{"id":9},"followers_count":"12",
        "subscriber_badges":[{"months":1,"badge_image":{"src":"https://x/1.png"}}],"livestream":{"viewer_count":5,"created_at":"2024-05-01 10:00:00"}}"""

    /**
     * The message data is a JSON string inside the frame, so it is quoted. The last character of
     * the id sets the seconds, so m1 is stamped at :01.
     */
    private fun kickMessage(id: String, content: String) =
        """{"event":"App\\Events\\ChatMessageEvent","channel":"chatrooms.9.v2","data":${org.json.JSONObject.quote(
            """{"id":"$id","content":"$content","created_at":"2024-05-01T10:00:0${id.last()}+00:00",
               "sender":{"username":"ann","slug":"ann","identity":{"color":"#FF0000","badges":[{"type":"subscriber","text":"Sub","count":2}]}}}""",
        )}}"""

    @Test
    fun kickChatDeliversLinesReconnectsAndReusesCachedIds() {
        // An in-memory cache, so the test can see what the connector stored after the first
        // subscription.
        val cache = object : KickIdCache {
            val stored = mutableMapOf<String, CachedKickIds>()
            override suspend fun get(slug: String) = stored[slug]
            override suspend fun put(slug: String, ids: CachedKickIds) { stored[slug] = ids }
        }
        routes["/api/v2/channels/ann"] = { json(kickChannel) }
        // The server greets each session. It acks only frames naming chatrooms.9.v2, and only on
        // the first session does it send a line, delete it, and close with code 1000, which forces
        // one reconnect.
        routes["/app/key"] = socket(
            onOpen = { ws, _ -> ws.send("""{"event":"pusher:connection_established","data":"{\"socket_id\":\"1.2\"}"}""") },
        ) { ws, text, session ->
            if (!text.contains("chatrooms.9.v2")) return@socket
            ws.send("""{"event":"pusher_internal:subscription_succeeded","data":"{}","channel":"chatrooms.9.v2"}""")
            if (session > 1) return@socket
            ws.send(kickMessage("m1", "hi [emote:5:Pog]"))
            ws.send("""{"event":"App\\Events\\MessageDeletedEvent","data":"{\"message\":{\"id\":\"m1\"}}"}""")
            ws.close(1000, "bye")
        }
        // The base URL is trimmed of its trailing slash so paths such as /api/v2/channels/ann join
        // cleanly.
        val connector = KickChatConnector(client, true, cache, 40, server.url("").toString().trimEnd('/'), server.url("/app/key").toString())
        var subscriptions = 0
        // Collection stops at the second Subscribed, which comes after the reconnect.
        val events = collectUntil(connector.connect("ann")) { it is ChatConnectionEvent.Subscribed && ++subscriptions == 2 }

        val tiers = listOf(SubscriberBadgeTier(1, "https://x/1.png"))
        val line = events.filterIsInstance<ChatConnectionEvent.Line>().single().message
        assertEquals(listOf(ChatSegment.Text("hi "), ChatSegment.Emote("5", "Pog")), line.segments)
        assertEquals("https://x/1.png", line.badges.single().imageUrl)
        assertEquals("#FF0000", line.colorHex)
        assertTrue(ChatConnectionEvent.Removed(ChatRemoval.OneMessage("m1", ChatRemovalReason.DELETED)) in events)
        // The server's close shows up as Reconnecting(1), followed by a fresh Connecting and
        // Connected.
        assertEquals(
            listOf(ChatStatus.Connecting, ChatStatus.Connected, ChatStatus.Reconnecting(1), ChatStatus.Connecting, ChatStatus.Connected),
            events.filterIsInstance<ChatConnectionEvent.Status>().map { it.status },
        )
        // The channel id arrives as the string "7", together with the tiers from the channel info.
        assertEquals(ChatConnectionEvent.Subscribed("7", tiers), events.last())
        // The second connect took its ids from the cache, now confirmed by the first subscription.
        assertEquals(1, hits.count { it == "/api/v2/channels/ann" })
        assertEquals(CachedKickIds(9, 7, confirmed = true, tiers), cache.stored["ann"])
        // Two websocket sessions were made, yet the channel endpoint was fetched only once.
        assertEquals(2, hits.count { it == "/app/key" })
    }

    @Test
    fun kickHistoryAndChannelIdComeFromTheChannelEndpoints() = runBlocking {
        routes["/api/v2/channels/ann"] = { json(kickChannel) }
        // The endpoint lists m2 before m1, and the result is expected oldest first. dataOf unwraps
        // the quoted data string from each frame.
        routes["/api/v2/channels/7/messages"] = {
            json("""{"data":{"messages":[${kickMessage("m2", "two").let(::dataOf)},${kickMessage("m1", "one").let(::dataOf)}]}}""")
        }
        val base = server.url("").toString().trimEnd('/')
        // A cache that never holds ids, so resolving the channel must go to the channel endpoint.
        val connector = KickChatConnector(client, true, object : KickIdCache {
            override suspend fun get(slug: String): CachedKickIds? = null
            override suspend fun put(slug: String, ids: CachedKickIds) = Unit
        }, 40, base)
        assertEquals(listOf("m1", "m2"), connector.fetchRecentHistory("7", emptyList()).map { it.id })
        assertEquals(7L, connector.resolveChannelId("ann"))
    }

    /**
     * Parses a frame and returns its data field, which is itself JSON text.
     */
    private fun dataOf(frame: String): String = org.json.JSONObject(frame).getString("data")

    @Test
    fun twitchIrcGivesLinesRemovalsEventsAndReconnects() {
        val fromClient = Collections.synchronizedList(mutableListOf<String>())
        // Records every client frame. After JOIN the server sends ROOMSTATE; on the first session
        // it then sends a batch of lines followed by RECONNECT.
        routes["/irc"] = socket { ws, text, session ->
            fromClient += text
            if (!text.startsWith("JOIN")) return@socket
            ws.send("@room-id=123;emote-only=0 :tmi.twitch.tv ROOMSTATE #chan")
            if (session > 1) return@socket
            // One frame carries several CRLF-separated lines, so the client has to split them.
            // emotes=25:6-10 covers characters 6 to 10 of "hello Kappa !", which is "Kappa".
            ws.send(
                "@badges=moderator/1;color=#1E90FF;display-name=Bob;emotes=25:6-10;id=t1;tmi-sent-ts=1714557600000 " +
                    ":bob!bob@bob.tmi.twitch.tv PRIVMSG #chan :hello Kappa !\r\n" +
                    "@target-msg-id=t1 :tmi.twitch.tv CLEARMSG #chan :hello\r\n" +
                    "@ban-duration=60 :tmi.twitch.tv CLEARCHAT #chan :spam\r\n" +
                    "@msg-id=resub;id=t2;login=cat;display-name=Cat;system-msg=Cat\\ssubscribed\\sfor\\s3\\smonths. :tmi.twitch.tv USERNOTICE #chan :yay\r\n" +
                    "PING :tmi.twitch.tv",
            )
            ws.send(":tmi.twitch.tv RECONNECT")
        }
        val connector = TwitchChatConnector(client, 40, server.url("/irc").toString())
        var connects = 0
        // Stops at the second Connected, which follows the RECONNECT.
        val events = collectUntil(connector.connect("Chan")) {
            it is ChatConnectionEvent.Status && it.status == ChatStatus.Connected && ++connects == 2
        }
        val (msg, notice) = events.filterIsInstance<ChatConnectionEvent.Line>().map { it.message }
        assertEquals(listOf(ChatSegment.Text("hello "), ChatSegment.Emote("25", "Kappa"), ChatSegment.Text(" !")), msg.segments)
        assertEquals("Bob", msg.sender)
        assertEquals(listOf("moderator"), msg.badges.map { it.type })
        // The \s escapes in system-msg become spaces, and the user's text follows after ": ".
        assertEquals("Cat subscribed for 3 months.: yay", notice.content)
        // CLEARMSG removes one message by its target id, while CLEARCHAT with a ban-duration
        // becomes a TIMEOUT for the named user.
        assertEquals(
            listOf(
                ChatRemoval.OneMessage("t1", ChatRemovalReason.DELETED),
                ChatRemoval.AllFromSender("spam", ChatRemovalReason.TIMEOUT),
            ),
            events.filterIsInstance<ChatConnectionEvent.Removed>().map { it.removal },
        )
        // The room-id tag from ROOMSTATE is reported as the channel id.
        assertTrue(ChatConnectionEvent.ChannelId("123") in events)
        assertTrue(ChatConnectionEvent.Status(ChatStatus.Reconnecting(1)) in events)
        // The client requested tags and commands, joined the lowercased channel, answered PING
        // with PONG, and logged in with a justinfan nick.
        assertTrue(fromClient.containsAll(listOf("CAP REQ :twitch.tv/tags twitch.tv/commands", "JOIN #chan", "PONG :tmi.twitch.tv")))
        assertTrue(fromClient.any { it.startsWith("NICK justinfan") })
    }

    @Test
    fun emoteSetsAreFetchedPerProviderAndMerged() = runBlocking {
        // Only default set 3 is expected to be used, which is why X from set 4 is missing from the
        // merged keys.
        routes["/ffz/set/global"] = {
            json("""{"default_sets":[3],"sets":{"3":{"emoticons":[{"id":1,"name":"LUL","urls":{"1":"//cdn.ffz/1"}}]},"4":{"emoticons":[{"id":2,"name":"X","urls":{"1":"//cdn.ffz/2"}}]}}}""")
        }
        routes["/bttv/cached/emotes/global"] = { json("""[{"id":"b1","code":"LUL"},{"id":"b2","code":"catJAM"}]""") }
        // The 7TV global list fails with 500, yet the merge still returns emotes from the other
        // providers.
        routes["/7tv/emote-sets/global"] = { MockResponse.Builder().code(500).build() }
        routes["/7tv/users/kick/42"] = {
            json("""{"emote_set":{"emotes":[{"id":"s1","name":"catJAM","data":{"host":{"url":"//cdn.7tv.app/emote/s1","files":[{"name":"1x.webp"},{"name":"2x.webp"}]}}}]}}""")
        }
        val fetcher = ThirdPartyEmoteFetcher(client, server.url("/7tv").toString(), server.url("/bttv").toString(), server.url("/ffz").toString())
        val merged = mergeThirdPartyEmotes(fetcher.globalEmotes(), fetcher.channelEmotes("kick", "42"))
        assertEquals(setOf("LUL", "catJAM"), merged.keys)
        // LUL appears in both the FFZ and BTTV global lists; the BTTV URL is expected.
        assertEquals("https://cdn.betterttv.net/emote/b1/2x", merged.getValue("LUL").url)
        // The channel's 7TV catJAM wins over the global BTTV one. The host is given without a
        // scheme and gains https, and the 2x.webp file name is appended.
        assertEquals("https://cdn.7tv.app/emote/s1/2x.webp", merged.getValue("catJAM").url)
        // Kick channels exist only on 7TV, so BTTV and FFZ weren't asked.
        assertTrue(hits.none { it.startsWith("/bttv/cached/users") || it.startsWith("/ffz/room") })
    }

    @Test
    fun sevenTvPaintsArriveOverTheEventApi() {
        // The server sends op 1 with a heartbeat interval on open and answers every op 35 frame
        // with op 5. When an op 35 frame mentions cosmetic, it also sends a paint create and the
        // entitlement that links that paint to a Kick user.
        routes["/v3"] = socket(onOpen = { ws, _ -> ws.send("""{"op":1,"d":{"heartbeat_interval":60000}}""") }) { ws, text, _ ->
            if (!text.contains("\"op\":35")) return@socket
            ws.send("""{"op":5,"d":{}}""")
            if (!text.contains("cosmetic")) return@socket
            ws.send(
                """{"op":0,"d":{"type":"cosmetic.create","body":{"object":{"id":"p1","kind":"PAINT",
                   "data":{"function":"LINEAR_GRADIENT","stops":[{"at":0,"color":255}]}}}}}""",
            )
            ws.send(
                """{"op":0,"d":{"type":"entitlement.create","body":{"object":{"kind":"PAINT","ref_id":"p1",
                   "user":{"username":"ann","connections":[{"platform":"KICK","username":"Ann"}]}}}}}""",
            )
        }
        // The probe URL has no route, so requests to it get the dispatcher's 404.
        val connector = SevenTvEventApiConnector(client, server.url("/v3").toString(), server.url("/probe").toString())
        val events = collectUntil(connector.connect("42", "KICK")) { it is SevenTvNamepaintEvent.PaintChanged }
        assertTrue(SevenTvNamepaintEvent.Status(ChatStatus.Connected) in events)
        val paint = (events.last() as SevenTvNamepaintEvent.PaintChanged)
        // The username is reported in lower case.
        assertEquals("ann", paint.usernameLower)
        assertEquals("LINEAR_GRADIENT", paint.paint?.function)
        // The connector keeps the paints it received, so a lookup with the name in different case
        // returns the same paint.
        assertEquals(paint.paint, connector.activePaint("ANN"))
    }
}
