package com.meldenor.stream.ui

import android.util.Log
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import com.meldenor.stream.core.chatclient.retryResolve
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

// (Re)loads third-party emotes for a (slug, enabled) pair: the global set plus the
// channel set for the resolved Kick channel id. Cleared first; nothing is loaded
// when disabled or the slug is blank.
internal class ThirdPartyEmotesLoader(private val model: KickChatViewModel) {
    suspend fun invoke(pair: Pair<String, Boolean>) {
        val (slug, enabled) = pair
        // The map is cleared before any early return, so turning emotes off or blanking the slug
        // leaves no emotes from the previous channel.
        model.thirdPartyEmotes.value = emptyMap()
        if (!enabled || slug.isBlank()) return
        // Globals are fetched whether or not the channel id resolves.
        val globals = model.thirdPartyEmoteFetcher.globalEmotes()
        // Resolve the channel id (with retries); a failure is logged and only globals apply.
        val channelId = retryResolve { model.connector.resolveChannelId(slug) }
        if (channelId == null) {
            Log.w("KickChat", "third-party emotes: couldn't resolve a Kick channel id for $slug (global emotes still apply)")
        }
        // With no channel id, the channel set is empty and the merge uses globals alone.
        val channelEmotes = channelId?.let {
            model.thirdPartyEmoteFetcher.channelEmotes("kick", it.toString())
        } ?: emptyList()
        if (!coroutineContext.isActive) return // cancelled mid-fetch — don't publish
        model.thirdPartyEmotes.value = mergeThirdPartyEmotes(globals, channelEmotes)
    }
}
