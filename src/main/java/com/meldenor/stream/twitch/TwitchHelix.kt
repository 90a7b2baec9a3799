package com.meldenor.stream.twitch

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.core.platform.TWITCH_CLIENT_ID
import com.meldenor.stream.core.platform.parseHelixStreamStatus
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton

const val TWITCH_HELIX_BASE_URL = "https://api.twitch.tv/helix"

/** Reads a channel's live status from Helix with the signed-in user's token. */
@Singleton
class TwitchHelix(
    private val http: HttpClient,
    private val auth: TwitchAuthGate,
    private val baseUrl: String = TWITCH_HELIX_BASE_URL,
) {
    @Inject constructor(http: HttpClient, auth: TwitchAuthGate) : this(http, auth, TWITCH_HELIX_BASE_URL)

    /** Live or Offline for [channel]; null when unknown (not connected, no answer, bad answer). */
    suspend fun getStream(channel: String): ChannelStatus? {
        val token = auth.accessTokenOrNull() ?: return null
        val resp = http.get(
            "$baseUrl/streams?user_login=${URLEncoder.encode(channel, "UTF-8")}",
            mapOf("Client-Id" to TWITCH_CLIENT_ID, "Authorization" to "Bearer $token"),
        ) ?: return null
        if (resp.code == 401) auth.onUnauthorized()
        if (!resp.isSuccessful) return null
        return resp.body?.let(::parseHelixStreamStatus)
    }
}
