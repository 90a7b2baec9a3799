/*
 * For each URL/enabled/active triple, reloads third-party emotes, fetching global emotes and
 * publishing the merged map only when all three flags hold.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal class EmoteLoader(private val model: RumbleStatusViewModel) {
    suspend operator fun invoke(flags: Triple<Boolean, Boolean, Boolean>) {
        val (hasUrl, enabled, active) = flags
        // Cleared first, so an unset or disabled state never keeps showing the previous emotes.
        model.thirdPartyEmotes.value = emptyMap()
        if (!hasUrl || !enabled || !active) {
            return
        }
        val global = model.thirdPartyEmoteFetcher.globalEmotes()
        // Cancelled while the fetch was in flight: don't publish a stale map.
        if (!currentCoroutineContext().isActive) return
        model.thirdPartyEmotes.value = mergeThirdPartyEmotes(global)
    }
}
