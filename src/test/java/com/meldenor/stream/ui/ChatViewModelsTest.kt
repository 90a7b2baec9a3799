/*
 * Runs the Kick, Twitch, Rumble and YouTube chat view models end to end against one MockWebServer.
 * Its dispatcher records every requested URL and serves each path from the routes map, answering
 * 404 for any path not in it. Each test sets routes, writes channel settings into a cleared
 * AppSettingsStore, activates the view model and runs the main looper until messages and badges
 * settle. Badge flows stay collected in a Main scope. Blanking a setting through that same scope
 * must return each view model to Disabled with no messages and no badge.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SevenTvPaintStop
import com.meldenor.stream.core.chat.SevenTvPaintStyle
import com.meldenor.stream.core.chat.SevenTvRadialShape
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.platform.HttpResponse
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.twitch.OkHttpGetClient
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchAuthHttp
import com.meldenor.stream.twitch.TwitchHelix
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewModelsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Path to response supplier, read on the server's threads; each test fills it before
     * activating a view model.
     */
    private val routes = mutableMapOf<String, () -> MockResponse>()
    /**
     * Synchronized because server threads append to it while the test thread searches it.
     */
    private val requests = Collections.synchronizedList(mutableListOf<okhttp3.HttpUrl>())
    private val owners = ViewModelStore()
    /**
     * Its collectors and setting writes run on the main looper, which await keeps idling.
     */
    private val badges = CoroutineScope(Dispatchers.Main)
    private lateinit var store: AppSettingsStore
    private lateinit var emotes: ThirdPartyEmoteFetcher

    @Before
    fun start() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.url
                // Each call builds a fresh response, so a route can be served any number of times.
                return routes[request.url.encodedPath]?.invoke() ?: MockResponse.Builder().code(404).build()
            }
        }
        server.start()
        // Emptied first so no setting left by another test shapes the view models.
        context.appSettingsDataStore.edit { it.clear() }
        store = AppSettingsStore(context)
        emotes = ThirdPartyEmoteFetcher(OkHttpClient(), url("/7tv"), url("/bttv"), url("/ffz"))
    }

    @After
    fun stop() {
        // Collectors are cancelled and view models cleared before the looper drains their cleanup;
        // the server closes last.
        badges.cancel()
        owners.clear()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /**
     * Drops the trailing slash so clients can append paths; url("") is the bare origin.
     */
    private fun url(path: String) = server.url(path).toString().trimEnd('/')

    private fun json(body: String) = MockResponse.Builder().body(body).build()

    /** A websocket route whose server answers each frame the client sends through [reply]. */
    private fun socket(open: (WebSocket) -> Unit = {}, reply: (WebSocket, String) -> Unit) = {
        MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            // The open callback lets a route greet first, as the 7TV hello does.
            override fun onOpen(webSocket: WebSocket, response: Response) = open(webSocket)

            override fun onMessage(webSocket: WebSocket, text: String) = reply(webSocket, text)

            // Answers the client's close with 1000 so the close handshake finishes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }).build()
    }

    /** Twitch chat of #chan on /irc, whose room 123 has a message from bob. */
    private fun twitchChat(): TwitchChatViewModel {
        // Replies only to JOIN #chan; the ROOMSTATE tag room-id=123 is what later keys the 7TV
        // user lookup /7tv/users/twitch/123 and the cosmetic subscription.
        routes["/irc"] = socket { ws, text ->
            if (text.startsWith("JOIN #chan")) {
                ws.send("@room-id=123 :tmi.twitch.tv ROOMSTATE #chan")
                // The tags give display name Bob, message id t1 and the send time in epoch
                // milliseconds.
                ws.send("@display-name=Bob;id=t1;tmi-sent-ts=1714557600000 :bob!bob@bob.tmi.twitch.tv PRIVMSG #chan :hello")
            }
        }
        // Every POST the auth makes yields null, so no token request reaches the server.
        val noRefresh = object : TwitchAuthHttp {
            override suspend fun post(url: String, form: Map<String, String>): HttpResponse? = null
        }
        val auth = TwitchAuth(noRefresh, store, url("/oauth"))
        val helix = TwitchHelix(OkHttpGetClient(OkHttpClient()), auth, url("/helix"))
        return owned(TwitchChatViewModel(store, auth, helix, emotes, ChatMessageJournal(), url("/irc"), url("/7tv-events"), url("/7tv-events")))
    }

    /** Clears [vm] with the test, as its screen would. */
    private fun <T : ViewModel> owned(vm: T): T = ViewModelProvider.create(
        owners,
        object : ViewModelProvider.Factory {
            // The cast holds because the provider only asks for vm's own class.
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = vm as V
        },
    )[vm.javaClass]

    /** Runs the main looper until [done] holds. */
    private fun await(done: () -> Boolean) {
        // A 60 s limit; check throws "timed out" once it passes.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs work posted to the main thread, and the sleep gives the server and IO
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Keeps a collector on flow in the badges scope, so a flow that only computes while observed
     * keeps updating; the flow itself is returned so its value can be read.
     */
    private fun <T> watch(flow: kotlinx.coroutines.flow.StateFlow<T>): kotlinx.coroutines.flow.StateFlow<T> =
        flow.also { badges.launch { it.collect {} } }

    /**
     * Channel 7 with chatroom 9, live with 5 viewers; followers_count is a string, yet the status
     * reads 12.
     */
    private val kickChannel = """{"id":7,"chatroom":{"id":9},"followers_count":"12",
        "livestream":{"viewer_count":5,"created_at":"2024-05-01 10:00:00"}}"""

    /**
     * The data field is the message JSON quoted into a string; the seconds digit of created_at is
     * the id's last character, so m1 gets second 01 and m0 gets second 00.
     */
    private fun kickMessage(id: String, content: String) =
        """{"event":"App\\Events\\ChatMessageEvent","channel":"chatrooms.9.v2","data":${JSONObject.quote(
            """{"id":"$id","content":"$content","created_at":"2024-05-01T10:00:0${id.last()}+00:00",
               "sender":{"username":"ann","slug":"ann","identity":{"color":"#FF0000","badges":[]}}}""",
        )}}"""

    @Test
    fun kickSlugGivesConnectionHistoryLinesAndStatusAndBlankDisables() {
        routes["/api/v2/channels/ann"] = { json(kickChannel) }
        // The history route uses channel id 7 from the channel reply, and its single message is
        // m0's data string.
        routes["/api/v2/channels/7/messages"] = {
            json("""{"data":{"messages":[${JSONObject(kickMessage("m0", "earlier")).getString("data")}]}}""")
        }
        // A Pusher-like socket: it announces the connection on open, then answers a subscription
        // to chatrooms.9.v2 with success and the live message m1.
        routes["/app/key"] = {
            MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"event":"pusher:connection_established","data":"{\"socket_id\":\"1.2\"}"}""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that do not name chatroom 9 get no reply.
                    if (!text.contains("chatrooms.9.v2")) return
                    webSocket.send("""{"event":"pusher_internal:subscription_succeeded","data":"{}","channel":"chatrooms.9.v2"}""")
                    webSocket.send(kickMessage("m1", "hello"))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }
            }).build()
        }
        val vm = owned(KickChatViewModel(store, emotes, ChatMessageJournal(), url(""), url("/app/key"), url("/7tv-events"), url("/7tv-events")))
        val badge = watch(vm.channelBadge)
        // Stored as "Ann", yet the channel is fetched at the lowercase path /api/v2/channels/ann.
        runBlocking { store.setKickSlug("Ann") }
        vm.setActive(true)
        vm.setResumed(true)

        // Three entries: m0 from history, a divider, then m1 from the socket.
        await { vm.messages.value.size == 3 && badge.value != null }
        assertEquals(ChatStatus.Connected, vm.status.value)
        assertEquals(listOf("m0", null, "m1"), vm.messages.value.map { if (it.isDivider) null else it.id })
        // The zone-less created_at is read as UTC, giving 1_714_557_600_000 ms; 5 viewers and 12
        // followers come from the channel reply.
        assertEquals(ChannelStatus.Live(5, 1_714_557_600_000L, followers = 12), vm._channelStatus.value)
        assertTrue(badge.value!!.startsWith("K 5 🔴"))

        // Not runBlocking: the view model's own store writes finish on the main thread.
        badges.launch { store.setKickSlug(" ") }
        // A whitespace-only slug counts as blank and disables the chat.
        await { vm.status.value == ChatStatus.Disabled && vm.messages.value.isEmpty() && badge.value == null }
    }

    @Test
    fun twitchChannelGivesConnectionLinesRoomEmotesAndSignedInStatusAndBlankDisables() {
        routes["/helix/streams"] = { json("""{"data":[{"viewer_count":7,"started_at":"2024-05-01T10:00:00Z"}]}""") }
        // The expiry of Long.MAX_VALUE keeps the stored tokens valid, so Helix is asked for stream
        // details.
        runBlocking { store.setTwitchTokens(TwitchTokens("access", "refresh", Long.MAX_VALUE)) }
        val vm = twitchChat()
        val badge = watch(vm.twitchBadge)
        runBlocking { store.setTwitchChannel("Chan") }
        vm.setActive(true)
        vm.setResumed(true)

        // Also waits for the 7TV user lookup of room 123, which follows the ROOMSTATE.
        await {
            vm.messages.value.isNotEmpty() && badge.value != null &&
                requests.any { it.encodedPath == "/7tv/users/twitch/123" }
        }
        assertEquals(ChatStatus.Connected, vm.status.value)
        assertEquals(listOf("hello"), vm.messages.value.map { it.content })
        assertTrue(badge.value!!.startsWith("T 7 🔴"))
        assertEquals("chan", requests.first { it.encodedPath == "/helix/streams" }.queryParameter("user_login"))

        badges.launch { store.setTwitchChannel("") }
        await { vm.status.value == ChatStatus.Disabled && vm.messages.value.isEmpty() && badge.value == null }
    }

    @Test
    fun sevenTvPaintOfTheRoomReachesTheSendersMessages() {
        // The 7TV EventAPI: hello, then on the room's cosmetic subscription a paint and bob's
        // entitlement to it.
        routes["/7tv-events"] = socket({ it.send("""{"op":1,"d":{"heartbeat_interval":25000}}""") }) { ws, text ->
            val sub = JSONObject(text).getJSONObject("d")
            // Only a cosmetic.* subscription for Twitch channel 123 gets a reply; any other
            // subscription frame is ignored.
            if (sub.getString("type") != "cosmetic.*" || sub.getJSONObject("condition").toString() != """{"platform":"TWITCH","ctx":"channel","id":"123"}""") return@socket
            // Paint p1 is a linear gradient at 90 degrees with one stop; its unsigned color
            // 4278190335 equals 0xFF0000FF, which the expected stop holds as a negative Int.
            ws.send(
                """{"op":0,"d":{"type":"cosmetic.create","body":{"object":{"id":"p1","kind":"PAINT",
                "data":{"function":"LINEAR_GRADIENT","angle":90,"stops":[{"at":0,"color":4278190335}]}}}}}""",
            )
            // The 7TV username bob7 matches no chatter; only the Twitch connection named bob ties
            // the paint to bob's message.
            ws.send(
                """{"op":0,"d":{"type":"entitlement.create","body":{"object":{"kind":"PAINT","ref_id":"p1",
                "user":{"username":"bob7","connections":[{"platform":"TWITCH","username":"bob"}]}}}}}""",
            )
        }
        val vm = twitchChat()
        runBlocking { store.setTwitchChannel("chan") }
        // setActive alone is enough for messages to flow here.
        vm.setActive(true)

        await { vm.messages.value.singleOrNull()?.paint != null }
        val stop = SevenTvPaintStop(0.0, 0xFF0000FF.toInt())
        val style = SevenTvPaintStyle.Gradient(false, false, 90.0, SevenTvRadialShape.CIRCLE, listOf(stop), null, emptyList())
        assertEquals(style, vm.messages.value.single().paint)
    }

    @Test
    fun rumbleApiUrlGivesStatusAndChatAndBlankDisables() {
        routes["/rumble"] = {
            json(
                """{"followers":{"num_followers":3},"livestreams":[{"is_live":true,"watching_now":9,
                "created_on":"2024-05-01T10:00:00+00:00","chat":{"recent_messages":[
                {"username":"bob","text":"yo","created_on":"2024-05-01T10:00:05+00:00"}]}}]}""",
            )
        }
        val vm = owned(RumbleStatusViewModel(store, emotes, ChatMessageJournal()))
        runBlocking {
            store.setRumbleApiUrl(url("/rumble"))
            store.setRumbleChatEnabled(true)
        }
        vm.setChatActive(true)

        // Two entries: the recent message and a "loaded from history" line after it.
        await { vm.messages.value.size == 2 }
        assertEquals(ChatStatus.Connected, vm.chatStatus.value)
        assertEquals(listOf("yo", "loaded from history"), vm.messages.value.map { it.content })
        assertTrue(vm._channelStatus.value is ChannelStatus.Live)

        badges.launch { store.setRumbleApiUrl("") }
        await { vm.chatStatus.value == ChatStatus.Disabled && vm.messages.value.isEmpty() }
        // Blanking the URL also resets the channel status to Unknown.
        assertEquals(ChannelStatus.Unknown, vm._channelStatus.value)
    }

    @Test
    fun youTubeKeyAndVideoGivePolledLiveChatAndStatusAndBlankDisables() {
        routes["/yt/videos"] = {
            json(
                """{"items":[{"snippet":{"channelId":"UC1"},"liveStreamingDetails":{"activeLiveChatId":"chat1",
                "actualStartTime":"2024-05-01T10:00:00Z","concurrentViewers":"42"}}]}""",
            )
        }
        // A page with one message, y1, and a 60 s polling interval.
        routes["/yt/liveChat/messages"] = {
            json(
                """{"nextPageToken":"t2","pollingIntervalMillis":60000,"items":[{"id":"y1","snippet":{"type":"textMessageEvent",
                "publishedAt":"2024-05-01T10:00:01Z","displayMessage":"hi"},"authorDetails":{"displayName":"Eve"}}]}""",
            )
        }
        val info = YouTubeVideoInfoClient(OkHttpClient(), url("/yt"))
        // The chat and status view models share one video-info client.
        val chat = owned(YouTubeChatViewModel(store, emotes, info, ChatMessageJournal(), url("/7tv-events"), url("/7tv-events")))
        val status = owned(YouTubeStatusViewModel(store, info))
        val badge = watch(status.youtubeBadge)
        runBlocking {
            store.setYoutubeApiKey("key")
            store.setYoutubeVideoUrl("https://www.youtube.com/watch?v=dQw4w9WgXcQ")
            store.setYoutubeChatEnabled(true)
        }
        chat.setChatActive(true)
        status.setResumed(true)

        // Two entries, of which only y1 is not a divider.
        await { chat.messages.value.size == 2 && badge.value != null }
        assertEquals(ChatStatus.Connected, chat.chatStatus.value)
        assertEquals(listOf("y1"), chat.messages.value.filterNot { it.isDivider }.map { it.id })
        assertTrue(badge.value!!.startsWith("Y 42 🔴"))
        val asked = requests.first { it.encodedPath == "/yt/videos" }
        assertEquals("dQw4w9WgXcQ", asked.queryParameter("id"))
        assertEquals("key", asked.queryParameter("key"))

        // Blanking the API key disables the chat and clears the badge.
        badges.launch { store.setYoutubeApiKey("") }
        await { chat.chatStatus.value == ChatStatus.Disabled && chat.messages.value.isEmpty() && badge.value == null }
    }
}
