package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Every Flow here maps the whole preferences snapshot, so a write to any key re-emits every flow,
 * even with an unchanged value.
 */
@Singleton
class AppSettingsStore(
    private val dataStore: DataStore<Preferences>
) : TwitchTokenStore {

    /**
     * An absent key reads as the default, so a setting never written looks the same to collectors
     * as one explicitly set to that default.
     */
    val chatShowBadges: Flow<Boolean> = dataStore.data.map { it[Keys.CHAT_SHOW_BADGES] ?: false }

    /**
     * Each setter is its own edit transaction, so changing several toggles is not atomic and
     * collectors may see them land one at a time.
     */
    suspend fun setKickShowViewerCount(enabled: Boolean) { dataStore.edit { it[Keys.KICK_SHOW_VIEWER_COUNT] = enabled } }
    suspend fun setKickShowUptime(enabled: Boolean) { dataStore.edit { it[Keys.KICK_SHOW_UPTIME] = enabled } }
    suspend fun setKickShowFollowers(enabled: Boolean) { dataStore.edit { it[Keys.KICK_SHOW_FOLLOWERS] = enabled } }
    suspend fun setChatShowBadges(enabled: Boolean) { dataStore.edit { it[Keys.CHAT_SHOW_BADGES] = enabled } }

    // ---- Rumble ----
    val rumbleApiUrl: Flow<String> = dataStore.data.map { it[Keys.RUMBLE_API_URL] ?: "" }
    /**
     * Viewer count, sentiment, followers and subscribers default to on. Uptime and chat default to
     * off.
     */
    val rumbleShowViewerCount: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_SHOW_VIEWER_COUNT] ?: true }
    val rumbleShowUptime: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_SHOW_UPTIME] ?: false }
    val rumbleShowSentiment: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_SHOW_SENTIMENT] ?: true }
    val rumbleShowFollowers: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_SHOW_FOLLOWERS] ?: true }
    val rumbleShowSubscribers: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_SHOW_SUBSCRIBERS] ?: true }
    val rumbleChatEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.RUMBLE_CHAT_ENABLED] ?: false }

    /**
     * Input is trimmed before storing, so a whitespace-only URL is saved as "" and reads the same
     * as an unset one.
     */
    suspend fun setRumbleApiUrl(url: String) { dataStore.edit { it[Keys.RUMBLE_API_URL] = url.trim() } }
    suspend fun setRumbleShowViewerCount(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_SHOW_VIEWER_COUNT] = enabled } }
    suspend fun setRumbleShowUptime(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_SHOW_UPTIME] = enabled } }
    suspend fun setRumbleShowSentiment(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_SHOW_SENTIMENT] = enabled } }
    suspend fun setRumbleShowFollowers(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_SHOW_FOLLOWERS] = enabled } }
    suspend fun setRumbleShowSubscribers(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_SHOW_SUBSCRIBERS] = enabled } }
    suspend fun setRumbleChatEnabled(enabled: Boolean) { dataStore.edit { it[Keys.RUMBLE_CHAT_ENABLED] = enabled } }

    // ---- YouTube ----
    val youtubeApiKey: Flow<String> = dataStore.data.map { it[Keys.YOUTUBE_API_KEY] ?: "" }
    val youtubeVideoUrl: Flow<String> = dataStore.data.map { it[Keys.YOUTUBE_VIDEO_URL] ?: "" }
    val youtubeChannelHandle: Flow<String> = dataStore.data.map { it[Keys.YOUTUBE_CHANNEL_HANDLE] ?: "" }
    val youtubeChatEnabled: Flow<Boolean> = dataStore.data.map { it[Keys.YOUTUBE_CHAT_ENABLED] ?: false }
    val youtubeShowViewerCount: Flow<Boolean> = dataStore.data.map { it[Keys.YOUTUBE_SHOW_VIEWER_COUNT] ?: true }
    /**
     * YouTube uptime defaults to on, unlike Rumble uptime.
     */
    val youtubeShowUptime: Flow<Boolean> = dataStore.data.map { it[Keys.YOUTUBE_SHOW_UPTIME] ?: true }

}
