/*
 * Builds a GET for `/api/v2/channels/{slug}` under the model's kickApiBaseUrl and sends it with
 * the model's restClient. It then parses the JSON body into a ChannelStatus. Whether a
 * `livestream` object is present decides Live or Offline, and the root's follower count is
 * attached either way.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import com.meldenor.stream.core.chatclient.await
import com.meldenor.stream.net.readBoundedLogged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Fetches the Kick channel status for a slug from Kick's public channel API.
// Returns null when the request fails, is unsuccessful or has no body.
internal class ChannelStatusFetcher(
    private val slug: String,
    private val model: KickChatViewModel,
) {
    /**
     * withContext runs the network read and JSON parsing on the IO dispatcher, and each
     * return@withContext null ends the whole call.
     */
    suspend fun invoke(): ChannelStatus? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${model.kickApiBaseUrl}/api/v2/channels/$slug")
                .header("User-Agent", KickChatViewModel.BROWSER_UA)
                .header("Accept", "application/json")
                .build()
            model.restClient.newCall(req).await().use { rsp ->
                if (!rsp.isSuccessful) return@withContext null
                val body = rsp.body ?: return@withContext null
                // A null from readBoundedLogged also ends the call with null.
                val raw = body.readBoundedLogged("Kick") ?: return@withContext null
                val root = JSONObject(raw)
                // A missing `livestream` object means the channel is offline.
                val livestream = root.optJSONObject("livestream")
                // Uses `created_at` first and falls back to `start_time` when it is absent or
                // blank. The value stays null when both are blank or there is no livestream.
                val startMs = livestream
                    ?.optString("created_at")?.takeIf { it.isNotBlank() }
                    ?: livestream?.optString("start_time")?.takeIf { it.isNotBlank() }
                // optString gives an empty string for a missing key, so the count becomes null. A
                // numeric 1234 becomes "1234" and then 1234.
                val followerCount = root.optString("followers_count").toIntOrNull()
                when {
                    livestream == null -> ChannelStatus.Offline(followerCount)
                    // A `viewer_count` that is present but JSON null falls to the else branch, so
                    // viewers is null rather than 0.
                    livestream.has("viewer_count") && !livestream.isNull("viewer_count") ->
                        ChannelStatus.Live(
                            viewers = livestream.optInt("viewer_count", 0),
                            startedAtMs = parseChannelStartMs(startMs),
                            followers = followerCount,
                        )
                    // Live, but without a viewer count.
                    else -> ChannelStatus.Live(
                        viewers = null,
                        startedAtMs = parseChannelStartMs(startMs),
                        followers = followerCount,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the Throwable catch below cannot swallow it.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
            // Any other failure yields null (status unknown).
            null
        }
    }
}
