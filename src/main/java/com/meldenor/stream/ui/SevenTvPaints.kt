package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.SevenTvPaintStyle
import com.meldenor.stream.core.chat.buildSevenTvPaintStyle
import com.meldenor.stream.core.chatclient.SevenTvEventApiConnector
import com.meldenor.stream.core.chatclient.SevenTvNamepaintEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * A chat's 7TV name paints: the EventAPI connector for one channel of [platform] ("KICK",
 * "TWITCH" or "YOUTUBE") and the paint style of each user it reports, keyed by lowercased username.
 */
internal class SevenTvPaints(client: OkHttpClient, eventApiUrl: String, probeUrl: String, private val platform: String) {
    private val connector = SevenTvEventApiConnector(client, eventApiUrl, probeUrl)

    val styles = MutableStateFlow<Map<String, SevenTvPaintStyle>>(emptyMap())

    /**
     * Follows the channel whose platform user id [platformUserIds] last gave, until cancelled. The
     * styles are dropped whenever the id changes or the follow ends.
     */
    suspend fun follow(platformUserIds: Flow<String?>) = platformUserIds.collectLatest { id ->
        try {
            if (id != null) connector.connect(id, platform).collect { event ->
                if (event !is SevenTvNamepaintEvent.PaintChanged) return@collect
                val user = event.usernameLower
                // A paint that can't be drawn (or none) leaves the user unpainted.
                styles.update { all -> buildSevenTvPaintStyle(event.paint)?.let { all + (user to it) } ?: (all - user) }
            }
        } finally {
            styles.value = emptyMap()
        }
    }
}

/** The messages with each sender's paint from [styles], matched on the shown name, else the login. */
internal fun List<ChatMessage>.withSevenTvPaints(styles: Map<String, SevenTvPaintStyle>): List<ChatMessage> =
    if (styles.isEmpty()) this else map { m ->
        (styles[m.sender.lowercase()] ?: m.senderLogin?.let { styles[it.lowercase()] })?.let { m.copy(paint = it) } ?: m
    }
