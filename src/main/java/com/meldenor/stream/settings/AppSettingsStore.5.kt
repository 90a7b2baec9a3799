package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.twitch.TwitchTokenStore
import java.util.Locale
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AppSettingsStore internal constructor(
    private val dataStore: DataStore<Preferences>,
) : TwitchTokenStore {
    suspend fun setKickSlug(slug: String) {
        // Trimmed and lowercased with Locale.ROOT, as in cacheChannelIds, so the comparison below
        // and the cache's slug prefix agree regardless of device locale.
        val normalizedSlug = slug.trim().lowercase(Locale.ROOT)
        dataStore.edit { preferences ->
            if (preferences[KEY_KICK_SLUG].orEmpty() != normalizedSlug) {
                preferences.remove(KEY_KICK_CHATROOM)
                preferences.remove(KEY_KICK_CHATROOM_CONFIRMED)
                preferences.remove(KEY_KICK_CHANNEL_ID)
                preferences.remove(KEY_KICK_CHATROOM_ID)
                preferences.remove(KEY_KICK_SUBSCRIBER_BADGE_TIERS)
            }
            preferences[KEY_KICK_SLUG] = normalizedSlug
        }
    }

    /** Returns IDs resolved for [slug] plus whether the chatroom ID was Kick-confirmed. */
    suspend fun cachedChannelIds(slug: String): Pair<KickChannelIds, Boolean>? {
        val preferences = dataStore.data.first()
        // With no usable ID cache the lookup ends here, so badge tiers are never returned on their
        // own.
        val ids = decodeKickIdCache(slug, preferences[KEY_KICK_CHATROOM]) ?: return null
        val badgeTiers = decodeSubscriberBadgeTiers(preferences[KEY_KICK_SUBSCRIBER_BADGE_TIERS])
        // Badge tiers live under their own key and replace whatever tiers the decoded IDs carry.
        return ids.copy(subscriberBadgeTiers = badgeTiers) to
            kickCacheConfirmed(preferences[KEY_KICK_CHATROOM_CONFIRMED])
    }

    suspend fun cacheChannelIds(
        slug: String,
        ids: KickChannelIds,
        confirmed: Boolean,
    ) {
        // Stored as "slug:channelId:chatroomId", so slug " Foo " with IDs 12 and 34 is stored as
        // "foo:12:34".
        dataStore.edit { preferences ->
            preferences[KEY_KICK_CHATROOM] = listOf(
                slug.trim().lowercase(Locale.ROOT),
                ids.channelId.toString(),
                ids.chatroomId.toString(),
            ).joinToString(":")
            preferences[KEY_KICK_CHATROOM_CONFIRMED] = confirmed
            // No tiers removes the key, so an empty set is never stored.
            if (ids.subscriberBadgeTiers.isEmpty()) {
                preferences.remove(KEY_KICK_SUBSCRIBER_BADGE_TIERS)
            } else {
                // Each entry becomes "months:tier", for example months 6 as "6:" followed by the
                // tier. Map keys are unique, so no entries collapse in the set.
                preferences[KEY_KICK_SUBSCRIBER_BADGE_TIERS] = ids.subscriberBadgeTiers.entries
                    .map { (months, tier) -> "$months:$tier" }
                    .toSet()
            }
        }
    }

    /**
     * Emits an empty string when no channel has been saved.
     */
    val twitchChannel: Flow<String> = dataStore.data.map { preferences ->
        preferences[KEY_TWITCH_CHANNEL].orEmpty()
    }

    suspend fun setTwitchChannel(channel: String) {
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_CHANNEL] = channel.trim().trimStart('@').lowercase(Locale.ROOT)
        }
    }

    /**
     * Defaults to shown until the user turns it off.
     */
    val twitchShowViewerCount: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_TWITCH_SHOW_VIEWER_COUNT] ?: true
    }

    /**
     * Defaults to shown until the user turns it off.
     */
    val twitchShowUptime: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_TWITCH_SHOW_UPTIME] ?: true
    }

    suspend fun setTwitchShowViewerCount(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_SHOW_VIEWER_COUNT] = enabled
        }
    }

    suspend fun setTwitchShowUptime(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_TWITCH_SHOW_UPTIME] = enabled }
    }

    val twitchTokens: Flow<TwitchTokens?> = dataStore.data.map { preferences ->
        val accessToken = preferences[KEY_TWITCH_ACCESS_TOKEN].orEmpty()
        val userId = preferences[KEY_TWITCH_USER_ID].orEmpty()
        val clientId = preferences[KEY_TWITCH_CLIENT_ID].orEmpty()
        // All three values are required. A missing refresh token reads as empty and a missing
        // expiry reads as 0.
        if (accessToken.isBlank() || userId.isBlank() || clientId.isBlank()) {
            null
        } else {
            TwitchTokens(
                accessToken = accessToken,
                refreshToken = preferences[KEY_TWITCH_REFRESH_TOKEN].orEmpty(),
                expiresAtEpochSeconds = preferences[KEY_TWITCH_EXPIRES_AT_EPOCH_SECONDS] ?: 0L,
                userId = userId,
                clientId = clientId,
            )
        }
    }

    /**
     * Reads a single snapshot rather than observing later changes.
     */
    override suspend fun currentTwitchTokens(): TwitchTokens? = twitchTokens.first()

    override suspend fun setTwitchTokens(tokens: TwitchTokens) {
        // All five fields are written in one edit, so readers never see a mix of old and new
        // tokens.
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_ACCESS_TOKEN] = tokens.accessToken
            preferences[KEY_TWITCH_REFRESH_TOKEN] = tokens.refreshToken
            preferences[KEY_TWITCH_EXPIRES_AT_EPOCH_SECONDS] = tokens.expiresAtEpochSeconds
            preferences[KEY_TWITCH_USER_ID] = tokens.userId
            preferences[KEY_TWITCH_CLIENT_ID] = tokens.clientId
        }
    }

    override suspend fun clearTwitchTokens() {
        dataStore.edit { preferences -> preferences.removeTwitchTokens() }
    }

    val chatTextSize: Flow<ChatTextSize> = dataStore.data.map { preferences ->
        ChatTextSize.fromStorage(preferences[KEY_CHAT_TEXT_SIZE])
    }

    suspend fun setChatTextSize(size: ChatTextSize) {
        dataStore.edit { preferences -> preferences[KEY_CHAT_TEXT_SIZE] = size.storageValue }
    }

    /**
     * Defaults to enabled when never set.
     */
    val emoteImagesEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_EMOTE_IMAGES_ENABLED] ?: true
    }

    suspend fun setEmoteImagesEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_EMOTE_IMAGES_ENABLED] = enabled }
    }

    /**
     * Text-to-speech stays off until explicitly enabled.
     */
    val chatTtsEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_CHAT_TTS_ENABLED] ?: false
    }

    suspend fun setChatTtsEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_CHAT_TTS_ENABLED] = enabled }
    }

    companion object {
        private val KEY_KICK_SLUG = stringPreferencesKey("kick_slug")
        private val KEY_KICK_CHATROOM = stringPreferencesKey("kick_chatroom")
        private val KEY_KICK_CHATROOM_CONFIRMED = booleanPreferencesKey("kick_chatroom_confirmed")
        private val KEY_KICK_CHANNEL_ID = stringPreferencesKey("kick_channel_id")
        private val KEY_KICK_CHATROOM_ID = stringPreferencesKey("kick_chatroom_id")

        private val KEY_TWITCH_CHANNEL = stringPreferencesKey("twitch_channel")
        private val KEY_TWITCH_SHOW_VIEWER_COUNT = booleanPreferencesKey("twitch_show_viewer_count")
        private val KEY_TWITCH_SHOW_UPTIME = booleanPreferencesKey("twitch_show_uptime")

        private val KEY_TWITCH_ACCESS_TOKEN = stringPreferencesKey("twitch_access_token")
        private val KEY_TWITCH_REFRESH_TOKEN = stringPreferencesKey("twitch_refresh_token")
        private val KEY_TWITCH_USER_ID = stringPreferencesKey("twitch_user_id")
        private val KEY_TWITCH_CLIENT_ID = stringPreferencesKey("twitch_client_id")
        private val KEY_TWITCH_EXPIRES_AT_EPOCH_SECONDS =
            longPreferencesKey("twitch_expires_at_epoch_seconds")

        private val KEY_CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")
        private val KEY_EMOTE_IMAGES_ENABLED = booleanPreferencesKey("emote_images_enabled")
        private val KEY_KICK_SUBSCRIBER_BADGE_TIERS =
            stringSetPreferencesKey("kick_subscriber_badge_tiers")
        private val KEY_CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
    }
}
