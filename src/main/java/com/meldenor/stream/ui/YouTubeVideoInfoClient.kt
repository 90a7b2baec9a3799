package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.await
import com.meldenor.stream.net.readBoundedLogged
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** YouTube Data API v3, home of `videos` and `liveChat/messages`. */
const val YOUTUBE_API_BASE_URL = "https://www.googleapis.com/youtube/v3"

/**
 * `videos.list` for one video: the raw body feeds both the live-chat lookup
 * ([com.meldenor.stream.core.chat.parseYouTubeVideoInfo]) and the live status
 * ([com.meldenor.stream.core.platform.parseYouTubeStatus]). [apiBaseUrl] is the Data API root the
 * chat poll uses as well.
 */
class YouTubeVideoInfoClient(
    private val client: OkHttpClient,
    val apiBaseUrl: String = YOUTUBE_API_BASE_URL,
) {
    /**
     * The response body, error answers included (their reason drives the backoff); null when
     * the call fails or takes longer than [timeoutMs].
     */
    suspend fun fetchBody(apiKey: String, videoId: String, timeoutMs: Long): String? {
        val url = "$apiBaseUrl/videos".toHttpUrl().newBuilder()
            .addQueryParameter("part", "liveStreamingDetails,snippet")
            .addQueryParameter("id", videoId)
            .addQueryParameter("key", apiKey)
            .build()
        val call = client.newCall(Request.Builder().url(url).build())
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        return try {
            call.await().use { rsp -> rsp.body.readBoundedLogged("YouTube") }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
}
