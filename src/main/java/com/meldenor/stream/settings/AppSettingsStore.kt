package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.stream.core.chat.SubscriberBadgeTier

/** Moves the legacy web sources key to the current one, keeping an existing current value. */
val webSourcesKeyRenameMigration: DataMigration<Preferences> = object : DataMigration<Preferences> {
    private val legacy = stringPreferencesKey("audio_web_sources_json")
    private val current = stringPreferencesKey("web_sources_json")

    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData[legacy] != null

    override suspend fun migrate(currentData: Preferences): Preferences {
        val mutable = currentData.toMutablePreferences()
        val legacyValue = currentData[legacy]
        // An existing current value wins, so a legacy value never overwrites a newer setting.
        if (legacyValue != null && currentData[current] == null) {
            mutable[current] = legacyValue
        }
        // The legacy key is removed even when its value was dropped, so shouldMigrate is false on
        // later runs.
        mutable.remove(legacy)
        return mutable
    }

    override suspend fun cleanUp() {}
}

/** Moves the legacy Kick chat badge key to the shared chat badge key, keeping an existing current value. */
val chatShowBadgesKeyRenameMigration: DataMigration<Preferences> = object : DataMigration<Preferences> {
    private val legacy = booleanPreferencesKey("kick_show_chat_badges")
    private val current = booleanPreferencesKey("chat_show_badges")

    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData[legacy] != null

    override suspend fun migrate(currentData: Preferences): Preferences {
        val mutable = currentData.toMutablePreferences()
        val legacyValue = currentData[legacy]
        // An existing current value wins over the legacy one.
        if (legacyValue != null && currentData[current] == null) {
            mutable[current] = legacyValue
        }
        mutable.remove(legacy)
        return mutable
    }

    override suspend fun cleanUp() {}
}

private val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings",
    produceMigrations = { listOf(webSourcesKeyRenameMigration, chatShowBadgesKeyRenameMigration) },
)

fun encodeSubscriberBadgeTier(tier: SubscriberBadgeTier): String =
    "${tier.months}|${tier.imageUrl}"

fun decodeSubscriberBadgeTiers(raw: Set<String>?): List<SubscriberBadgeTier> =
    raw
        ?.takeIf { it.isNotEmpty() }
        ?.mapNotNull { entry ->
            val separator = entry.indexOf('|')
            // A result of -1 means there is no '|', and 0 means an empty month part. Both entries
            // are skipped.
            if (separator <= 0) return@mapNotNull null
            val months = entry.substring(0, separator).toIntOrNull() ?: return@mapNotNull null
            // The split is at the first '|', so the URL may itself contain '|'. For example,
            // "3|a|b" gives months 3 and URL "a|b".
            val imageUrl = entry.substring(separator + 1).takeIf(String::isNotBlank) ?: return@mapNotNull null
            SubscriberBadgeTier(months, imageUrl)
        }
        ?.sortedBy { it.months }
        ?: emptyList()

fun encodeKickIdCache(slug: String, ids: KickChannelIds): String =
    "$slug|${ids.chatroomId}|${ids.channelId}"

/** null = miss / stale entry (different slug, malformed). The ids are split off at the last two '|'. */
fun decodeKickIdCache(slug: String, cached: String?): KickChannelIds? {
    if (cached == null) return null
    val channelSeparator = cached.lastIndexOf('|')
    // Searching from the end lets the slug contain '|'. For example, "a|b|12|34" gives slug "a|b",
    // chatroom "12" and channel "34".
    val chatroomSeparator = if (channelSeparator > 0) cached.lastIndexOf('|', channelSeparator - 1) else -1
    if (chatroomSeparator <= 0) return null
    val cachedSlug = cached.substring(0, chatroomSeparator)
    val chatroomId = cached.substring(chatroomSeparator + 1, channelSeparator)
    val channelId = cached.substring(channelSeparator + 1)
    if (cachedSlug != slug || chatroomId.isBlank() || channelId.isBlank()) return null
    return KickChannelIds(chatroomId, channelId)
}

/**
 * An unset value counts as not confirmed.
 */
fun kickCacheConfirmed(storedConfirmed: Boolean?): Boolean = storedConfirmed ?: false
