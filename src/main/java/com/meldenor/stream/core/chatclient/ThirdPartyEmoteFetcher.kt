package com.meldenor.stream.core.chatclient

import android.util.Log
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.net.readBoundedLogged
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

const val SEVENTV_API_URL = "https://7tv.io/v3"
const val BTTV_API_URL = "https://api.betterttv.net/3"
const val FFZ_API_URL = "https://api.frankerfacez.com/v1"

/**
 * Fetches 7TV, BTTV and FFZ emote sets. Each list is ordered FFZ, BTTV, 7TV, so merging it with
 * [com.meldenor.stream.core.chat.mergeThirdPartyEmotes] lets 7TV win a code clash. A provider that
 * fails, or doesn't serve the platform, contributes nothing.
 */
class ThirdPartyEmoteFetcher(
    private val client: OkHttpClient,
    private val sevenTvBaseUrl: String = SEVENTV_API_URL,
    private val bttvBaseUrl: String = BTTV_API_URL,
    private val ffzBaseUrl: String = FFZ_API_URL,
) {
    /** The providers' global emote sets. */
    suspend fun globalEmotes(): List<ThirdPartyEmote> = coroutineScope {
        val ffz = async { getJson("$ffzBaseUrl/set/global")?.let(::ffzSets).orEmpty() }
        val bttv = async { getJson("$bttvBaseUrl/cached/emotes/global")?.let { bttvEmotes(it as? JSONArray) }.orEmpty() }
        val sevenTv = async { getJson("$sevenTvBaseUrl/emote-sets/global")?.let { sevenTvEmotes(it as? JSONObject) }.orEmpty() }
        ffz.await() + bttv.await() + sevenTv.await()
    }

    /**
     * A channel's emote sets on [platform] (`kick`, `twitch`, `youtube`), keyed by the
     * platform's channel or user [id]. 7TV serves all three, BTTV Twitch and YouTube, FFZ Twitch.
     */
    suspend fun channelEmotes(platform: String, id: String): List<ThirdPartyEmote> = coroutineScope {
        val p = platform.lowercase()
        val ffz = async {
            if (p != "twitch") emptyList() else getJson("$ffzBaseUrl/room/id/$id")?.let(::ffzSets).orEmpty()
        }
        val bttv = async {
            if (p != "twitch" && p != "youtube") {
                emptyList()
            } else {
                (getJson("$bttvBaseUrl/cached/users/$p/$id") as? JSONObject)
                    ?.let { bttvEmotes(it.optJSONArray("channelEmotes")) + bttvEmotes(it.optJSONArray("sharedEmotes")) }
                    .orEmpty()
            }
        }
        val sevenTv = async {
            (getJson("$sevenTvBaseUrl/users/$p/$id") as? JSONObject)?.let { sevenTvEmotes(it.optJSONObject("emote_set")) }.orEmpty()
        }
        ffz.await() + bttv.await() + sevenTv.await()
    }

    /** GET [url] as a JSON object or array; null on any failure. */
    private suspend fun getJson(url: String): Any? = try {
        client.newCall(Request.Builder().url(url).build()).await().use { rsp ->
            val body = if (rsp.isSuccessful) rsp.body.readBoundedLogged(TAG) else null
            body?.trim()?.let { if (it.startsWith("[")) JSONArray(it) else JSONObject(it) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "emote set fetch failed: ${e.javaClass.simpleName}")
        null
    }

    /** BTTV `[{id, code}]`, drawn from its CDN. */
    private fun bttvEmotes(arr: JSONArray?): List<ThirdPartyEmote> = objects(arr).mapNotNull { e ->
        val id = e.optString("id").ifBlank { return@mapNotNull null }
        val code = e.optString("code").ifBlank { return@mapNotNull null }
        ThirdPartyEmote(code, id, "bttv", "https://cdn.betterttv.net/emote/$id/2x")
    }

    /** 7TV emote set `{emotes: [{id, name, data{host{url, files[{name}]}}}]}`. */
    private fun sevenTvEmotes(set: JSONObject?): List<ThirdPartyEmote> = objects(set?.optJSONArray("emotes")).mapNotNull { e ->
        val id = e.optString("id").ifBlank { return@mapNotNull null }
        val code = e.optString("name").ifBlank { return@mapNotNull null }
        val host = e.optJSONObject("data")?.optJSONObject("host")
        val base = host?.optString("url")?.ifBlank { null }?.let(::https) ?: "https://cdn.7tv.app/emote/$id"
        val files = objects(host?.optJSONArray("files")).map { it.optString("name") }
        val file = files.firstOrNull { it == "2x.webp" } ?: files.firstOrNull { it.isNotBlank() } ?: "2x.webp"
        ThirdPartyEmote(code, id, "7tv", "$base/$file")
    }

    /**
     * FFZ `{sets: {"<n>": {emoticons: [{id, name, urls{"1","2","4"}}]}}}`; for the global answer
     * only the sets named in `default_sets`.
     */
    private fun ffzSets(json: Any): List<ThirdPartyEmote> {
        val root = json as? JSONObject ?: return emptyList()
        val sets = root.optJSONObject("sets") ?: return emptyList()
        val defaults = root.optJSONArray("default_sets")
        val keys = if (defaults != null) (0 until defaults.length()).map { defaults.opt(it).toString() } else sets.keys().asSequence().toList()
        return keys.flatMap { key ->
            objects(sets.optJSONObject(key)?.optJSONArray("emoticons")).mapNotNull { e ->
                val id = e.opt("id")?.toString()?.ifBlank { null } ?: return@mapNotNull null
                val code = e.optString("name").ifBlank { return@mapNotNull null }
                val urls = e.optJSONObject("urls")
                val url = (urls?.optString("2")?.ifBlank { null } ?: urls?.optString("1")?.ifBlank { null })
                    ?.let(::https) ?: return@mapNotNull null
                ThirdPartyEmote(code, id, "ffz", url)
            }
        }
    }

    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    /** Protocol-relative `//host/path` becomes https; only https URLs are kept. */
    private fun https(url: String): String? = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("https://") -> url
        else -> null
    }

    private companion object {
        const val TAG = "ThirdPartyEmotes"
    }
}
