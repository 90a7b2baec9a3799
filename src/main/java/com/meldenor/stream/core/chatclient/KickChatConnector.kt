/*
 * Streams Kick chat as ChatConnectionEvents over a Pusher websocket, and offers two REST helpers
 * for a channel id and recent history. Each pass of runReconnectLoop resolves the slug to chatroom
 * and channel ids through lookupIds. That lookup prefers the KickIdCache, and otherwise calls the
 * channel endpoint and caches the result unconfirmed. The socket session subscribes once Pusher
 * reports the connection, marks itself connected when the chatroom subscription succeeds, confirms
 * the cached ids, and turns chat, removal and event frames into events on the flow's bounded
 * buffer. A session that never subscribed makes the next pass bypass the cache.
 */
package com.meldenor.stream.core.chatclient

import android.util.Log
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatKickTime
import com.meldenor.stream.core.chat.optNullableRaw
import com.meldenor.stream.core.chat.optNullableString
import com.meldenor.stream.core.chat.parseChatSegments
import com.meldenor.stream.core.chat.parseKickBadges
import com.meldenor.stream.core.chat.parseKickEventFrame
import com.meldenor.stream.core.chat.parseKickRemovalFrame
import com.meldenor.stream.core.chat.parseKickTimeMs
import com.meldenor.stream.core.chat.parseSubscriberBadgeTiers
import com.meldenor.stream.net.readBoundedLogged
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Kick's website, home of the channel and chat-history REST endpoints. */
const val KICK_API_BASE_URL = "https://kick.com"

/** Kick chat's Pusher websocket (public app key, protocol 7). */
const val KICK_PUSHER_URL = "wss://ws-us2.pusher.com/app/32cbd69e4b950bf97679?protocol=7&client=js&version=8.4.0&flash=false"

/** Browser `User-Agent` for Kick REST requests; the API refuses unknown clients. */
private const val KICK_BROWSER_UA =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

/**
 * Content limit handed to parseChatSegments and parseKickEventFrame, for live lines, history lines
 * and event lines alike.
 */
private const val KICK_MAX_CONTENT = 500

/**
 * Shared by the channel lookup and the history fetch, so both send the same browser agent and ask
 * for JSON.
 */
private fun kickGet(url: String): Request = Request.Builder()
    .url(url)
    .header("User-Agent", KICK_BROWSER_UA)
    .header("Accept", "application/json")
    .build()

/**
 * Kick chat over its Pusher websocket. [connect] resolves the slug to the chatroom and channel
 * ids (from [idCache] when it has them, else the channel endpoint), subscribes to the chatroom,
 * and to the channel's events when [channelEvents] is set, and turns frames into
 * [ChatConnectionEvent]s. Sender names are capped at [maxName].
 */
class KickChatConnector(
    private val client: OkHttpClient,
    private val channelEvents: Boolean,
    private val idCache: KickIdCache,
    private val maxName: Int,
    private val apiBaseUrl: String = KICK_API_BASE_URL,
    private val pusherUrl: String = KICK_PUSHER_URL,
) {
    /** Suffix for event-line ids; seeded from the clock so ids stay unique across restarts. */
    private val eventSeq = AtomicLong(System.currentTimeMillis())

    // Found carries ids to connect with; NotFound comes only from a 404 and ends the reconnect
    // loop; Failed covers every other problem and leaves the loop to wait out the ladder and try
    // again.
    private sealed interface Lookup {
        data class Found(val ids: CachedKickIds) : Lookup
        data object NotFound : Lookup
        data object Failed : Lookup
    }

    // Each collection runs its own reconnect loop in its own producer, so skipCache is not shared
    // between collectors.
    fun connect(
        slug: String,
        resumeFrom: ReconnectState? = null,
        onLadderUpdate: ((ReconnectState) -> Unit)? = null,
    ): Flow<ChatConnectionEvent> = callbackFlow {
        // Set when a session on cached ids never got its subscription: the next one looks them up.
        var skipCache = false
        // The lambda's Boolean tells the loop whether to try again after this pass.
        runReconnectLoop(TAG, resumeFrom, onLadderUpdate) { session ->
            when (val lookup = lookupIds(slug, skipCache)) {
                // The channel does not exist, so after the NotFound status, returning false stops
                // the loop.
                Lookup.NotFound -> {
                    sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.NotFound))
                    false
                }
                // No socket is opened, and skipCache keeps its last value; the loop backs off and
                // the next pass looks up again.
                Lookup.Failed -> true
                is Lookup.Found -> {
                    val ids = lookup.ids
                    // Sent at the start of every pass that has ids, before the socket opens.
                    sendOrLog(TAG, ChatConnectionEvent.ChannelId(ids.channelId.toString()))
                    // The same name is used to subscribe and to recognise which
                    // subscription_succeeded frame counts; channel-event subscriptions never mark
                    // the session connected.
                    val chatroom = "chatrooms.${ids.chatroomId}.v2"
                    runSocket(client, pusherUrl, session, onOpen = {}) { ws, text ->
                        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return@runSocket
                        val event = frame.optString("event")
                        // Pusher may send data as a JSON-encoded string, which is parsed again; an
                        // object is taken as is, and anything else becomes an empty object, so the
                        // parsers below never get null.
                        val data = frame.opt("data").let { d ->
                            if (d is String) runCatching { JSONObject(d) }.getOrNull() else d as? JSONObject
                        } ?: JSONObject()
                        // A pusher:error closes the socket, which ends the session, and the loop
                        // reconnects because this pass returns true.
                        when (event) {
                            "pusher:connection_established" -> {
                                // Subscribing waits for connection_established, because frames
                                // sent before Pusher accepts the connection would be lost.
                                ws.send(subscribeFrame(chatroom))
                                if (channelEvents) ws.send(subscribeFrame("channel.${ids.channelId}"))
                            }
                            "pusher:ping" -> ws.send("""{"event":"pusher:pong","data":{}}""")
                            "pusher:error" -> ws.close(NORMAL_CLOSE, null)
                            "pusher_internal:subscription_succeeded" ->
                                if (frame.optString("channel") == chatroom && session.markConnected()) {
                                    // markConnected succeeds once per session, so Connected and
                                    // Subscribed are announced at most once even if the
                                    // subscription is reported again.
                                    sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Connected))
                                    sendOrLog(TAG, ChatConnectionEvent.Subscribed(ids.channelId.toString(), ids.subscriberBadgeTiers))
                                    // put is suspending and this callback is not, so a coroutine
                                    // in the producer scope does the write; ids that were already
                                    // confirmed are not written again.
                                    if (!ids.confirmed) launch { idCache.put(slug, ids.copy(confirmed = true)) }
                                }
                            "App\\Events\\ChatMessageEvent" ->
                                kickChatLine(data, ids.subscriberBadgeTiers)?.let { sendOrLog(TAG, ChatConnectionEvent.Line(it)) }
                            else -> {
                                // Every other event is offered to both parsers. One frame could
                                // yield a removal and a line, and each call takes a fresh sequence
                                // number for the event-line id.
                                parseKickRemovalFrame(event, data, maxName)?.let { sendOrLog(TAG, ChatConnectionEvent.Removed(it)) }
                                parseKickEventFrame(event, data, System.currentTimeMillis(), eventSeq.incrementAndGet(), maxName, KICK_MAX_CONTENT)
                                    ?.let { sendOrLog(TAG, ChatConnectionEvent.Line(it)) }
                            }
                        }
                    }
                    // A session whose chatroom subscription never succeeded leaves connectedAt at
                    // 0, so, for example, stale cached ids trigger a fresh REST lookup on the next
                    // pass instead of being reused.
                    skipCache = session.connectedAt.get() == 0L
                    // Once the socket ends, the loop always reconnects.
                    true
                }
            }
        }
        // Keeps the flow open after the loop returns, for example after NotFound, until the
        // collector cancels; NotFound is then the last event.
        awaitClose()
    }.buffer(CHAT_EVENT_BUFFER_CAPACITY)

    /** The channel id for [slug], from the cache or a lookup; null when it can't be had. */
    suspend fun resolveChannelId(slug: String): Long? =
        (lookupIds(slug, skipCache = false) as? Lookup.Found)?.ids?.channelId

    /**
     * The chat's recent messages (`GET /api/v2/channels/{channelId}/messages`), oldest first;
     * empty when the request fails.
     */
    suspend fun fetchRecentHistory(channelId: String, tiers: List<SubscriberBadgeTier>): List<ChatMessage> = try {
        // A non-success status gives a null body and so an empty list; the remaining lines are
        // sorted by their parsed or fallback epoch time.
        client.newCall(kickGet("$apiBaseUrl/api/v2/channels/$channelId/messages")).await().use { rsp ->
            val body = if (rsp.isSuccessful) rsp.body.readBoundedLogged(TAG) else null
            val messages = body?.let { JSONObject(it).optJSONObject("data")?.optJSONArray("messages") }
            (0 until (messages?.length() ?: 0))
                .mapNotNull { i -> messages?.optJSONObject(i)?.let { kickChatLine(it, tiers) } }
                .sortedBy { it.epochMs }
        }
    } catch (e: CancellationException) {
        // Cancellation must not turn into an empty list, or a cancelled caller would carry on as
        // if the fetch had worked.
        throw e
    } catch (e: Exception) {
        // Only the exception class is logged.
        Log.w(TAG, "history fetch failed: ${e.javaClass.simpleName}")
        emptyList()
    }

    // Reads the cache unless skipCache is set; a fresh lookup always overwrites the cached entry
    // with unconfirmed ids.
    private suspend fun lookupIds(slug: String, skipCache: Boolean): Lookup {
        if (!skipCache) idCache.get(slug)?.let { return Lookup.Found(it) }
        return try {
            client.newCall(kickGet("$apiBaseUrl/api/v2/channels/$slug")).await().use { rsp ->
                if (rsp.code == 404) return Lookup.NotFound
                // An unsuccessful status, or a missing body, gives a null root and so Failed.
                val root = rsp.takeIf { it.isSuccessful }?.body.readBoundedLogged(TAG)?.let(::JSONObject)
                // A missing or non-positive id reads as -1 and becomes null, so both ids must be
                // positive for Found.
                val channelId = root?.optLong("id", -1L)?.takeIf { it > 0 }
                val chatroomId = root?.optJSONObject("chatroom")?.optLong("id", -1L)?.takeIf { it > 0 }
                if (root == null || channelId == null || chatroomId == null) return Lookup.Failed
                // Stored unconfirmed; connect confirms the entry only after a chatroom
                // subscription with these ids succeeds.
                val ids = CachedKickIds(chatroomId, channelId, confirmed = false, parseSubscriberBadgeTiers(root))
                idCache.put(slug, ids)
                Lookup.Found(ids)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "channel lookup failed: ${e.javaClass.simpleName}")
            Lookup.Failed
        }
    }

    /** One `ChatMessageEvent` payload (live or from history) as a chat line; null without an id or text. */
    private fun kickChatLine(data: JSONObject, tiers: List<SubscriberBadgeTier>): ChatMessage? {
        // A line needs an id, a sender object, a username and non-empty parsed content; any one
        // missing drops the whole message.
        val id = data.optNullableRaw("id") ?: return null
        val sender = data.optJSONObject("sender") ?: return null
        val name = sender.optNullableString("username", maxName) ?: return null
        val segments = data.optNullableRaw("content")?.parseChatSegments(KICK_MAX_CONTENT) ?: return null
        if (segments.isEmpty()) return null
        // created_at supplies both the display time and the epoch; an unparsable value falls back
        // to the current wall-clock time for ordering.
        val createdAt = data.optNullableRaw("created_at")
        return ChatMessage(
            id = id,
            sender = name,
            senderLogin = sender.optNullableString("slug", maxName),
            content = segments.flattenText(),
            colorHex = sender.optJSONObject("identity")?.optNullableString("color", 16),
            time = formatKickTime(createdAt),
            epochMs = parseKickTimeMs(createdAt) ?: System.currentTimeMillis(),
            platform = ChatPlatform.KICK,
            segments = segments,
            badges = parseKickBadges(sender, tiers),
        )
    }

    // Builds the pusher:subscribe frame for one channel name, such as chatrooms.5.v2 for chatroom
    // id 5.
    private fun subscribeFrame(channel: String): String =
        JSONObject().put("event", "pusher:subscribe")
            .put("data", JSONObject().put("auth", "").put("channel", channel))
            .toString()

    private companion object {
        // Log tag for every warning this connector writes, including those from sendOrLog and the
        // bounded body reads.
        const val TAG = "KickChat"
    }
}
