/*
 * Adapts the settings store to KickIdCache, keeping channel ids per slug and converting them on
 * each read and write.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.CachedKickIds
import com.meldenor.stream.core.chatclient.KickIdCache
import com.meldenor.stream.settings.AppSettingsStore

/** Persists resolved Kick ids in the settings store. */
internal class StoreKickIdCache(private val store: AppSettingsStore) : KickIdCache {
    /**
     * Returns null when the store holds no entry for the slug; otherwise converts the ids and
     * confirmed flag together.
     */
    override suspend fun get(slug: String): CachedKickIds? =
        store.cachedChannelIds(slug)?.let { (ids, confirmed) -> toCachedKickIds(ids, confirmed) }
    override suspend fun put(slug: String, ids: CachedKickIds) =
        store.cacheChannelIds(slug, toKickChannelIds(ids), ids.confirmed)
}
