package com.meldenor.stream.settings

import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.stream.twitch.TwitchTokenStore
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AppSettingsStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val syncPrefs: SharedPreferences,
) : TwitchTokenStore {

    /**
     * A missing key yields the default shown after ?:, so a fresh install reads keep-screen-on
     * true, opacity 1, height 0.3 and width 240.
     */
    val keepScreenOn: Flow<Boolean> = dataStore.data.map { it[K_KEEP_SCREEN_ON] ?: true }
    val videoStabilization: Flow<Boolean> = dataStore.data.map { it[K_VIDEO_STABILIZATION] ?: false }
    val operatorOverlayOpacity: Flow<Float> = dataStore.data.map { it[K_OPERATOR_OVERLAY_OPACITY] ?: 1f }
    val chatOverlayHeightFraction: Flow<Float> = dataStore.data.map { it[K_CHAT_OVERLAY_HEIGHT] ?: 0.3f }
    val chatOverlayWidthDp: Flow<Float> = dataStore.data.map { it[K_CHAT_OVERLAY_WIDTH_DP] ?: 240f }
    val showStatsInfoPanel: Flow<Boolean> = dataStore.data.map { it[K_SHOW_STATS_INFO] ?: false }

    suspend fun setYoutubeApiKey(key: String) {
        dataStore.edit { it[K_YT_API_KEY] = key }
    }

    suspend fun setYoutubeVideoUrl(url: String) {
        dataStore.edit { it[K_YT_VIDEO_URL] = url.trim() }
    }
    suspend fun setYoutubeChannelHandle(handle: String) {
        dataStore.edit { it[K_YT_CHANNEL_HANDLE] = handle.trim() }
    }
    suspend fun setYoutubeChatEnabled(enabled: Boolean) {
        dataStore.edit { it[K_YT_CHAT_ENABLED] = enabled }
    }
    suspend fun setYoutubeShowViewerCount(enabled: Boolean) {
        dataStore.edit { it[K_YT_SHOW_VIEWERS] = enabled }
    }
    suspend fun setYoutubeShowUptime(enabled: Boolean) {
        dataStore.edit { it[K_YT_SHOW_UPTIME] = enabled }
    }

    /** Synchronous read of the keep-screen-on flag from the plain preferences mirror. */
    fun keepScreenOnBlocking(): Boolean = syncPrefs.getBoolean(SYNC_KEY_KEEP_SCREEN_ON, true)

    /** Returns the stored auto-start token, creating and saving a random one on first use. */
    fun autoStartTokenBlocking(): String {
        // A null token means none has been saved yet. Once one is stored, every later call returns
        // that same value.
        var token = syncPrefs.getString(SYNC_KEY_AUTO_START_TOKEN, null)
        if (token == null) {
            token = UUID.randomUUID().toString()
            // apply() persists in the background; the new token is returned at once without
            // waiting for the write.
            syncPrefs.edit().putString(SYNC_KEY_AUTO_START_TOKEN, token).apply()
        }
        return token
    }

    /**
     * Writes DataStore first, then mirrors the value into syncPrefs so keepScreenOnBlocking can
     * read it without suspending. Both defaults are true, so an unset flag reads the same from
     * either store.
     */
    suspend fun setKeepScreenOn(enabled: Boolean) {
        dataStore.edit { it[K_KEEP_SCREEN_ON] = enabled }
        syncPrefs.edit().putBoolean(SYNC_KEY_KEEP_SCREEN_ON, enabled).apply()
    }

    suspend fun setVideoStabilization(enabled: Boolean) {
        dataStore.edit { it[K_VIDEO_STABILIZATION] = enabled }
    }

    suspend fun setOperatorOverlayOpacity(opacity: Float) {
        // Opacity is clamped to 0 through 1 before saving.
        dataStore.edit { it[K_OPERATOR_OVERLAY_OPACITY] = opacity.coerceIn(0f, 1f) }
    }

    suspend fun setChatOverlayHeightFraction(fraction: Float) {
        // Stored fraction stays within 0.1 to 0.6, e.g. 0.8 is saved as 0.6 and 0.05 as 0.1.
        dataStore.edit { it[K_CHAT_OVERLAY_HEIGHT] = fraction.coerceIn(0.1f, 0.6f) }
    }

    suspend fun setChatOverlayWidthDp(widthDp: Float) {
        // Width has a floor of 40 and no ceiling, e.g. 20 is saved as 40.
        dataStore.edit { it[K_CHAT_OVERLAY_WIDTH_DP] = widthDp.coerceAtLeast(40f) }
    }

    companion object {
        /**
         * Shares its name with K_KEEP_SCREEN_ON but lives in syncPrefs, not the DataStore.
         */
        private const val SYNC_KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val SYNC_KEY_AUTO_START_TOKEN = "auto_start_token"

        private val K_YT_API_KEY = stringPreferencesKey("youtube_api_key")
        private val K_YT_VIDEO_URL = stringPreferencesKey("youtube_video_url")
        private val K_YT_CHANNEL_HANDLE = stringPreferencesKey("youtube_channel_handle")
        private val K_YT_CHAT_ENABLED = booleanPreferencesKey("youtube_chat_enabled")
        private val K_YT_SHOW_VIEWERS = booleanPreferencesKey("youtube_show_viewers")
        private val K_YT_SHOW_UPTIME = booleanPreferencesKey("youtube_show_uptime")

        private val K_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        private val K_VIDEO_STABILIZATION = booleanPreferencesKey("video_stabilization")
        private val K_OPERATOR_OVERLAY_OPACITY = floatPreferencesKey("operator_overlay_opacity")
        private val K_CHAT_OVERLAY_HEIGHT = floatPreferencesKey("chat_overlay_height_fraction")
        private val K_CHAT_OVERLAY_WIDTH_DP = floatPreferencesKey("chat_overlay_width_dp")
        private val K_SHOW_STATS_INFO = booleanPreferencesKey("show_stats_info_panel")
    }
}
