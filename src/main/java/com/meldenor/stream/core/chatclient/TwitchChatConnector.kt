/*
 * Streams Twitch chat anonymously over IRC-over-websocket as ChatConnectionEvents. parseIrcLine
 * splits each raw line into tags, nick, command and parameters, with unescapeTag restoring escaped
 * tag values. Inside runReconnectLoop, the socket's onOpen requests capabilities, logs in and
 * joins the room. Each received frame is then split into lines and dispatched by command: PING is
 * answered, RECONNECT closes the socket, the first ROOMSTATE marks the session connected, and
 * PRIVMSG, USERNOTICE, CLEARMSG and CLEARCHAT become lines or removals. privmsgLine and noticeLine
 * build messages through twitchLine, and emoteSegments cuts message text at the emote positions
 * Twitch tags.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatBadge
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatRemoval
import com.meldenor.stream.core.chat.ChatRemovalReason
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.MAX_BADGES
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatKickTime
import com.meldenor.stream.core.chat.sanitizeChat
import com.meldenor.stream.core.chat.trimEnds
import kotlin.random.Random
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.OkHttpClient

/** Twitch chat's IRC-over-websocket endpoint. */
const val TWITCH_IRC_URL = "wss://irc-ws.chat.twitch.tv:443"

/**
 * Content limit for notice text; privmsg text is bounded only by the emote segmentation.
 */
private const val TWITCH_MAX_CONTENT = 500

/** The characters Kick and Rumble text replaces too (see KickParsing). */
private val CONTROL_CHARS = Regex(
    "[\\p{Cntrl}\\u061C\\u180E\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF\\x{E0000}-\\x{E007F}]",
)

/** One IRC line: its IRCv3 tags, the prefix's nick, the command and its parameters. */
internal data class IrcLine(
    val tags: Map<String, String>,
    val nick: String?,
    val command: String,
    val params: List<String>,
) {
    /** The trailing parameter (the message text), when there is one beyond the channel. */
    val text: String? get() = params.getOrNull(1)
}

/** Parses `@tags :nick!user@host COMMAND param :trailing`; null for a blank line. */
internal fun parseIrcLine(raw: String): IrcLine? {
    // Trailing CR and LF are dropped first, so a blank or empty line gives null.
    var rest = raw.trimEnd('\r', '\n').ifBlank { return null }
    var tags = emptyMap<String, String>()
    // The tag block runs from @ to the first space; a tag block with no space after it is rejected
    // as malformed.
    if (rest.startsWith("@")) {
        val end = rest.indexOf(' ').takeIf { it > 0 } ?: return null
        // Tags are split on ';'. A key without '=' maps to an empty string, so "@emote-only;id=x"
        // gives emote-only to "" and id to "x".
        tags = rest.substring(1, end).split(';').associate { kv ->
            val eq = kv.indexOf('=')
            if (eq < 0) kv to "" else kv.substring(0, eq) to unescapeTag(kv.substring(eq + 1))
        }
        // Extra spaces before the prefix or command are skipped.
        rest = rest.substring(end + 1).trimStart()
    }
    var nick: String? = null
    if (rest.startsWith(":")) {
        val end = rest.indexOf(' ').takeIf { it > 0 } ?: return null
        nick = rest.substring(1, end).substringBefore('!')
        rest = rest.substring(end + 1).trimStart()
    }
    // The first " :" starts the trailing parameter, which may contain spaces. For "PRIVMSG #c :hi
    // there", command is PRIVMSG and params are #c and "hi there".
    val trailingAt = rest.indexOf(" :")
    val head = if (trailingAt >= 0) rest.substring(0, trailingAt) else rest
    val params = head.split(' ').filter { it.isNotEmpty() }.toMutableList()
    // A line that has only tags or a prefix has no command and yields null.
    val command = params.removeFirstOrNull() ?: return null
    if (trailingAt >= 0) params.add(rest.substring(trailingAt + 2))
    return IrcLine(tags, nick, command, params)
}

/**
 * Reverses IRCv3 tag escaping: \s becomes a space, \: a semicolon, \r and \n line breaks, and any
 * other escaped character, including a backslash, stands for itself.
 */
private fun unescapeTag(v: String): String = buildString {
    var i = 0
    while (i < v.length) {
        val c = v[i]
        // A lone backslash at the very end has nothing to escape and is kept as is.
        if (c == '\\' && i + 1 < v.length) {
            append(
                when (v[i + 1]) {
                    's' -> ' '
                    ':' -> ';'
                    'r' -> '\r'
                    'n' -> '\n'
                    else -> v[i + 1]
                },
            )
            // Both the backslash and the escaped character are consumed.
            i += 2
        } else {
            append(c)
            i++
        }
    }
}

/**
 * Anonymous Twitch chat: a `justinfan` login over IRC-over-websocket with the tags and commands
 * capabilities. Messages, moderation (CLEARMSG, CLEARCHAT) and subs, gifts and raids
 * (USERNOTICE) become [ChatConnectionEvent]s; the room id arrives as
 * [ChatConnectionEvent.ChannelId]. Sender names are capped at [maxName].
 */
class TwitchChatConnector(
    private val client: OkHttpClient,
    private val maxName: Int,
    private val ircUrl: String = TWITCH_IRC_URL,
) {
    /**
     * Each collection gets its own socket, nick and ladder, and the flow stays open until the
     * collector cancels.
     */
    fun connect(
        channel: String,
        resumeFrom: ReconnectState? = null,
        onLadderUpdate: ((ReconnectState) -> Unit)? = null,
    ): Flow<ChatConnectionEvent> = callbackFlow {
        // "#SomeChannel " becomes "somechannel", matching the lowercase channel names that JOIN
        // uses.
        val room = channel.trim().removePrefix("#").lowercase()
        // The session lambda always returns true, so only cancellation ends this loop.
        runReconnectLoop(TAG, resumeFrom, onLadderUpdate) { session ->
            runSocket(
                client, ircUrl, session,
                onOpen = { ws ->
                    ws.send("CAP REQ :twitch.tv/tags twitch.tv/commands")
                    ws.send("PASS SCHMOOPIIE")
                    ws.send("NICK justinfan${Random.nextInt(10_000, 99_999)}")
                    ws.send("JOIN #$room")
                },
            ) { ws, text ->
                for (raw in text.split("\r\n")) {
                    // One websocket frame can carry several CRLF-separated IRC lines; blank or
                    // malformed ones are skipped.
                    val line = parseIrcLine(raw) ?: continue
                    // Commands not listed here, such as the join numerics, are ignored.
                    when (line.command) {
                        "PING" -> ws.send("PONG :${line.params.firstOrNull() ?: "tmi.twitch.tv"}")
                        "RECONNECT" -> ws.close(NORMAL_CLOSE, null)
                        "ROOMSTATE" -> if (session.markConnected()) {
                            // Only the first ROOMSTATE of a session counts, so later room-state
                            // updates neither re-announce Connected nor send the room id again.
                            sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Connected))
                            line.tags["room-id"]?.takeIf { it.isNotBlank() }
                                ?.let { sendOrLog(TAG, ChatConnectionEvent.ChannelId(it)) }
                        }
                        "PRIVMSG" -> privmsgLine(line)?.let { sendOrLog(TAG, ChatConnectionEvent.Line(it)) }
                        "USERNOTICE" -> noticeLine(line)?.let { sendOrLog(TAG, ChatConnectionEvent.Line(it)) }
                        "CLEARMSG" -> line.tags["target-msg-id"]?.takeIf { it.isNotBlank() }?.let {
                            // CLEARMSG deletes one message, identified by the target-msg-id tag.
                            sendOrLog(TAG, ChatConnectionEvent.Removed(ChatRemoval.OneMessage(it, ChatRemovalReason.DELETED)))
                        }
                        "CLEARCHAT" -> line.text?.takeIf { it.isNotBlank() }?.let { user ->
                            val reason = if (line.tags.containsKey("ban-duration")) ChatRemovalReason.TIMEOUT else ChatRemovalReason.BANNED
                            // A ban-duration tag marks a timeout, and its absence a ban; a
                            // CLEARCHAT without a user parameter clears the whole chat and
                            // produces no removal here.
                            sendOrLog(TAG, ChatConnectionEvent.Removed(ChatRemoval.AllFromSender(user, reason)))
                        }
                    }
                }
            }
            // After RECONNECT, or any other close, the loop reconnects.
            true
        }
        // The loop never breaks on its own, so this waits for the collector's cancellation.
        awaitClose()
    }.buffer(CHAT_EVENT_BUFFER_CAPACITY)

    private fun privmsgLine(line: IrcLine): ChatMessage? {
        val id = line.tags["id"]?.takeIf { it.isNotBlank() } ?: return null
        var body = line.text ?: return null
        // `/me` arrives wrapped as a CTCP ACTION.
        if (body.startsWith("\u0001ACTION ") && body.endsWith("\u0001")) body = body.substring(8, body.length - 1)
        // A message with no id, no text, or nothing left after segmentation is dropped.
        val segments = emoteSegments(body, line.tags["emotes"].orEmpty())
        if (segments.isEmpty()) return null
        return twitchLine(line, id, segments.flattenText(), segments, event = null)
    }

    /**
     * Only subs, resubs, gifts, gift upgrades and raids become lines; any other msg-id returns
     * null before anything else is read.
     */
    private fun noticeLine(line: IrcLine): ChatMessage? {
        val event = when (line.tags["msg-id"]) {
            "sub", "resub" -> ChatEventKind.SUBSCRIPTION
            "subgift", "submysterygift", "giftpaidupgrade" -> ChatEventKind.GIFT
            "raid" -> ChatEventKind.RAID
            else -> return null
        }
        val id = line.tags["id"]?.takeIf { it.isNotBlank() } ?: return null
        // Both parts are sanitized and capped separately before being joined.
        val system = line.tags["system-msg"].orEmpty().sanitizeChat(TWITCH_MAX_CONTENT)
        val comment = line.text?.sanitizeChat(TWITCH_MAX_CONTENT).orEmpty()
        // "Ann subscribed" with the comment "hype" gives "Ann subscribed: hype", and an empty part
        // drops its separator; the joined text is capped again at the limit.
        val content = listOf(system, comment).filter { it.isNotEmpty() }.joinToString(": ").take(TWITCH_MAX_CONTENT)
        if (content.isEmpty()) return null
        return twitchLine(line, id, content, listOf(ChatSegment.Text(content)), event)
    }

    /**
     * Notice lines carry one plain text segment and no badges; chat lines keep their emote
     * segments and badges.
     */
    private fun twitchLine(line: IrcLine, id: String, content: String, segments: List<ChatSegment>, event: ChatEventKind?): ChatMessage {
        // The login tag wins over the prefix nick, and the display name falls back to the login
        // cut to maxName when sanitizing leaves it blank.
        val login = line.tags["login"] ?: line.nick.orEmpty()
        // tmi-sent-ts is in epoch milliseconds; a missing or non-numeric value uses the local
        // clock.
        val sentMs = line.tags["tmi-sent-ts"]?.toLongOrNull() ?: System.currentTimeMillis()
        return ChatMessage(
            id = id,
            sender = line.tags["display-name"].orEmpty().sanitizeChat(maxName).ifBlank { login.take(maxName) },
            senderLogin = login,
            content = content,
            colorHex = line.tags["color"]?.takeIf { it.startsWith("#") },
            time = formatKickTime(sentMs),
            epochMs = sentMs,
            platform = ChatPlatform.TWITCH,
            segments = segments,
            badges = if (event == null) twitchBadges(line.tags["badges"].orEmpty()) else emptyList(),
            event = event,
        )
    }

    /** `badges=subscriber/12,moderator/1` as chat badges. */
    private fun twitchBadges(tag: String): List<ChatBadge> =
        tag.split(',').mapNotNull { b ->
            val type = b.substringBefore('/').takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The label is the type with underscores as spaces; the version after '/' is not used,
            // and at most MAX_BADGES are kept.
            ChatBadge(type, type.replace('_', ' '))
        }.take(MAX_BADGES)

    /**
     * Splits [body] at the `emotes=25:0-4,12-16/1902:6-10` positions (code point indices) into
     * text and Twitch emote segments, with control characters replaced in the text.
     */
    private fun emoteSegments(body: String, emotesTag: String): List<ChatSegment> {
        // Twitch's emote ranges count code points, so the body is indexed by code point to keep
        // emoji and other surrogate pairs from shifting later ranges.
        val cps = body.codePoints().toArray()
        // In "25:0-4,12-16/1902:6-10", '/' separates emote ids and ',' separates ranges. A range
        // with a blank id, a non-number, a start after its end or an end past the text is dropped,
        // and the rest are sorted by start.
        val spans = emotesTag.split('/').flatMap { entry ->
            val id = entry.substringBefore(':', "")
            entry.substringAfter(':', "").split(',').mapNotNull { r ->
                val a = r.substringBefore('-').toIntOrNull()
                val b = r.substringAfter('-').toIntOrNull()
                if (id.isBlank() || a == null || b == null || a > b || b >= cps.size) null else Triple(a, b, id)
            }
        }.sortedBy { it.first }
        // Builds text from the code point range from (inclusive) to to (exclusive).
        fun text(from: Int, to: Int) = String(cps, from, to - from)
        val out = ArrayList<ChatSegment>()
        var cursor = 0
        for ((a, b, id) in spans) {
            // A range starting inside an emote already emitted overlaps it and is skipped.
            if (a < cursor) continue
            // For "Kappa hi Kappa" with 25:0-4,9-13, the result is emote Kappa, text " hi ", emote
            // Kappa, with the cursor ending at 14.
            if (a > cursor) out.add(ChatSegment.Text(text(cursor, a).sanitizeKeepSpaces()))
            out.add(ChatSegment.Emote(id, text(a, b + 1)))
            cursor = b + 1
        }
        if (cursor < cps.size) out.add(ChatSegment.Text(text(cursor, cps.size).sanitizeKeepSpaces()))
        // Text segments emptied by slicing are removed before trimEnds runs on the list.
        return out.filter { it !is ChatSegment.Text || it.text.isNotEmpty() }.trimEnds()
    }

    /** Control, bidi and tag characters become spaces; unlike sanitizeChat the run isn't trimmed. */
    private fun String.sanitizeKeepSpaces(): String = replace(CONTROL_CHARS, " ")

    private companion object {
        // Log tag passed to sendOrLog and runReconnectLoop.
        const val TAG = "TwitchChat"
    }
}
