package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.twitch.TwitchTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Every setting is read from one DataStore, and defaults are applied on read, so a default is
 * never written back. A few enum settings are also copied into syncPrefs for synchronous readers.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : TwitchTokenStore {

    private val dataStore: DataStore<Preferences> = context.appSettingsDataStore
    /**
     * SharedPreferences copy for reads that cannot suspend. The apply() calls below write it
     * asynchronously.
     */
    private val syncPrefs = context.getSharedPreferences(
        "app_settings_sync",
        Context.MODE_PRIVATE,
    )

    val themeMode: Flow<ThemeMode> = dataStore.data
        .map { prefs ->
            val mode = prefs[THEME_MODE]?.let { name ->
                runCatching { ThemeMode.valueOf(name) }.getOrNull()
            } ?: ThemeMode.SYSTEM
            // Each emission rewrites the mirror with the resolved mode, so a missing or unknown
            // stored name is mirrored as SYSTEM. This only runs while something collects the flow.
            syncPrefs.edit().putString("theme_mode", mode.name).apply()
            mode
        }

    val kickSlug: Flow<String> = dataStore.data
        .map { it[KICK_SLUG].orEmpty() }

    private val twitchChannel: Flow<String> = dataStore.data
        .map { it[TWITCH_CHANNEL].orEmpty() }

    private val twitchShowViewerCount: Flow<Boolean> = dataStore.data
        .map { it[TWITCH_SHOW_VIEWER_COUNT] ?: true }

    private val twitchShowUptime: Flow<Boolean> = dataStore.data
        .map { it[TWITCH_SHOW_UPTIME] ?: true }

    override val twitchTokens: Flow<TwitchTokens?> = dataStore.data
        .map { prefs ->
            val access = prefs[TWITCH_ACCESS_TOKEN]
            val refresh = prefs[TWITCH_REFRESH_TOKEN]
            val login = prefs[TWITCH_LOGIN]
            // Tokens count as present only when access, refresh and login are all stored. A
            // missing expiry becomes 0 and a missing display name falls back to the login.
            if (access == null || refresh == null || login == null) null
            else TwitchTokens(
                accessToken = access,
                refreshToken = refresh,
                expiresAtEpochSeconds = prefs[TWITCH_EXPIRES_AT] ?: 0L,
                userId = prefs[TWITCH_USER_ID].orEmpty(),
                login = login,
                displayName = prefs[TWITCH_DISPLAY_NAME] ?: login,
            )
        }

    private val chatTextSize: Flow<ChatTextSize> = dataStore.data
        .map { prefs ->
            val size = prefs[CHAT_TEXT_SIZE]?.let { name ->
                runCatching { ChatTextSize.valueOf(name) }.getOrNull()
            } ?: ChatTextSize.MEDIUM
            // The resolved size is mirrored under the snapshot key, so an unknown stored name is
            // mirrored as MEDIUM.
            syncPrefs.edit().putString(AppSettingsSnapshot.SYNC_CHAT_TEXT_SIZE, size.name).apply()
            size
        }

    private val emoteImagesEnabled: Flow<Boolean> = dataStore.data
        .map { it[EMOTE_IMAGES_ENABLED] ?: true }

    private val chatTtsEnabled: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_ENABLED] ?: false }

    private val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_EMOTES] ?: true }

    private val chatTtsSkipBots: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_BOTS] ?: true }

    private val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_ANNOUNCE_SENDER] ?: false }

    private val backgroundChatKeepAliveEnabled: Flow<Boolean> = dataStore.data
        .map { it[BACKGROUND_CHAT_KEEP_ALIVE_ENABLED] ?: true }

    private val chatHideEmotes: Flow<Boolean> = dataStore.data
        .map { it[CHAT_HIDE_EMOTES] ?: false }

    private val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data
        .map { it[CHAT_THIRD_PARTY_EMOTES] ?: true }

    private val chatHideBots: Flow<Boolean> = dataStore.data
        .map { it[CHAT_HIDE_BOTS] ?: false }

    private val chatHideCommands: Flow<Boolean> = dataStore.data
        .map { it[CHAT_HIDE_COMMANDS] ?: false }

    private val chatHideDeleted: Flow<Boolean> = dataStore.data
        .map { it[CHAT_HIDE_DELETED] ?: false }

    private val chatTtsSkipCommands: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_COMMANDS] ?: false }

    private val chatHideEmojis: Flow<Boolean> = dataStore.data
        .map { it[CHAT_HIDE_EMOJIS] ?: false }

    private val chatTtsSkipEmojis: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_EMOJIS] ?: false }

    private val chatCascadeAnimation: Flow<Boolean> = dataStore.data
        .map { it[CHAT_CASCADE_ANIMATION] ?: true }

    private val chatTimestamps: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TIMESTAMPS] ?: false }

    private val chatTtsVoiceName: Flow<String> = dataStore.data
        .map { it[CHAT_TTS_VOICE_NAME].orEmpty() }

    private val chatTtsRandomVoice: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_RANDOM_VOICE] ?: false }

    /**
     * With no stored set, this yields an empty set.
     */
    private val chatTtsBannedWords: Flow<Set<String>> = dataStore.data
        .map { it[CHAT_TTS_BANNED_WORDS] ?: emptySet() }

    private val chatTtsMatchAction: Flow<TtsMatchAction> = dataStore.data
        .map { prefs ->
            val action = prefs[CHAT_TTS_MATCH_ACTION]?.let { name ->
                runCatching { TtsMatchAction.valueOf(name) }.getOrNull()
            } ?: TtsMatchAction.SKIP
            // The resolved action is mirrored, so a missing or unknown name is mirrored as SKIP.
            syncPrefs.edit().putString(AppSettingsSnapshot.SYNC_CHAT_TTS_MATCH_ACTION, action.name).apply()
            action
        }

    private val chatTtsAsteriskAsMatch: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_ASTERISK_AS_MATCH] ?: false }

    private val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data
        .map { it[AUTO_UPDATE_CHECK_ENABLED] ?: true }

    private val whatsNewLastSeenVersion: Flow<Int> = dataStore.data
        .map { it[WHATS_NEW_LAST_SEEN] ?: 0 }

    private val whatsNewOptOut: Flow<Boolean> = dataStore.data
        .map { it[WHATS_NEW_OPT_OUT] ?: false }

    private val kickShowViewerCount: Flow<Boolean> = dataStore.data
        .map { it[KICK_SHOW_VIEWER_COUNT] ?: true }

    private val kickShowUptime: Flow<Boolean> = dataStore.data
        .map { it[KICK_SHOW_UPTIME] ?: true }

    private val kickShowFollowers: Flow<Boolean> = dataStore.data
        .map { it[KICK_SHOW_FOLLOWERS] ?: true }

    private val chatShowBadges: Flow<Boolean> = dataStore.data
        .map { it[CHAT_SHOW_BADGES] ?: true }

    private val rumbleApiUrl: Flow<String> = dataStore.data
        .map { it[RUMBLE_API_URL].orEmpty() }

    private val rumbleShowViewerCount: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_SHOW_VIEWER_COUNT] ?: true }

    private val rumbleShowUptime: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_SHOW_UPTIME] ?: true }

    private val rumbleShowSentiment: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_SHOW_SENTIMENT] ?: true }

    private val rumbleShowFollowers: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_SHOW_FOLLOWERS] ?: true }

    private val rumbleShowSubscribers: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_SHOW_SUBSCRIBERS] ?: true }

    private val rumbleChatEnabled: Flow<Boolean> = dataStore.data
        .map { it[RUMBLE_CHAT_ENABLED] ?: false }

    private val youtubeApiKey: Flow<String> = dataStore.data
        .map { it[YOUTUBE_API_KEY].orEmpty() }

    private val youtubeVideoUrl: Flow<String> = dataStore.data
        .map { it[YOUTUBE_VIDEO_URL].orEmpty() }

    private val youtubeChannelHandle: Flow<String> = dataStore.data
        .map { it[YOUTUBE_CHANNEL_HANDLE].orEmpty() }

    private val youtubeChatEnabled: Flow<Boolean> = dataStore.data
        .map { it[YOUTUBE_CHAT_ENABLED] ?: true }

    private val youtubeShowViewerCount: Flow<Boolean> = dataStore.data
        .map { it[YOUTUBE_SHOW_VIEWER_COUNT] ?: true }

    private val youtubeShowUptime: Flow<Boolean> = dataStore.data
        .map { it[YOUTUBE_SHOW_UPTIME] ?: true }

    private val keepScreenOn: Flow<Boolean> = dataStore.data
        .map { it[KEEP_SCREEN_ON] ?: false }

    @Suppress("unused")
    private val videoStabilization: Flow<Boolean> = dataStore.data
        .map { it[VIDEO_STABILIZATION] ?: true }

    /**
     * Clamped to 0..1, e.g. a stored 1.4 reads as 1.0. The default is 0.85.
     */
    private val operatorOverlayOpacity: Flow<Float> = dataStore.data
        .map { (it[OPERATOR_OVERLAY_OPACITY] ?: 0.85f).coerceIn(0f, 1f) }

    private val chatOverlayHeightFraction: Flow<Float> = dataStore.data
        .map { it[CHAT_OVERLAY_HEIGHT_FRACTION] ?: 0.5f }

    private val chatOverlayWidthDp: Flow<Float> = dataStore.data
        .map { it[CHAT_OVERLAY_WIDTH_DP] ?: -1f }

    private val showStatsInfoPanel: Flow<Boolean> = dataStore.data
        .map { it[SHOW_STATS_INFO_PANEL] ?: true }

    private val showBatteryStats: Flow<Boolean> = dataStore.data
        .map { it[SHOW_BATTERY_STATS] ?: true }

    private val showNetworkStreamStats: Flow<Boolean> = dataStore.data
        .map { it[SHOW_NETWORK_STREAM_STATS] ?: true }

    private val useFahrenheitTemp: Flow<Boolean> = dataStore.data
        .map { it[USE_FAHRENHEIT_TEMP] ?: false }

    private val privacyText: Flow<String> = dataStore.data
        .map { it[PRIVACY_TEXT].orEmpty() }

    /**
     * distinctUntilChanged sits before the lookup, so byId runs only when the stored id changes.
     * An id whose layout lacks PiP support, or an unknown id, yields CORNER_RECT.
     */
    private val pipLayout: Flow<PipLayout> = dataStore.data
        .map { it[PIP_LAYOUT] }
        .distinctUntilChanged()
        .map { LayoutRegistry.byId(it).takeIf { l -> l.supportsPip } ?: PipLayout.CORNER_RECT }

    private val borderStyle: Flow<BorderStyle> = dataStore.data
        .map { it[BORDER_STYLE] }
        .distinctUntilChanged()
        .map { BorderStyle.fromStored(it) }

    /**
     * Emits only when the id or the path changes; a pair of nulls is a valid value.
     */
    private val lutSelection: Flow<LutSelection> = dataStore.data
        .map { LutSelection(it[LUT_ID_PREF], it[LUT_PATH_PREF]) }
        .distinctUntilChanged()

    private val filterSelection: Flow<FilterSelection> = dataStore.data
        .map { FilterSelection(it[FILTER_ID_PREF], it[FILTER_PATH_PREF]) }
        .distinctUntilChanged()

    /**
     * The default 0xFFFFFFFF is opaque white in ARGB, which is -1 as an Int.
     */
    private val fillLightColorArgb: Flow<Int> = dataStore.data
        .map { (it[FILL_LIGHT_COLOR] ?: 0xFFFFFFFF.toInt()).toInt() }

    /**
     * Clamped to 0..1 with a default of 0.35.
     */
    private val fillLightSizeFraction: Flow<Float> = dataStore.data
        .map { (it[FILL_LIGHT_SIZE] ?: 0.35f).coerceIn(0f, 1f) }

    private val looksEnabled: Flow<Boolean> = dataStore.data
        .map { it[LOOKS_ENABLED] ?: false }
        .distinctUntilChanged()

    private val lastCameraId: Flow<String> = dataStore.data
        .map { it[LAST_CAMERA_ID_PREF].orEmpty() }
        .distinctUntilChanged()

    /**
     * A missing or unrecognised name resolves to DEFAULT. The enum lookup reruns only when the
     * stored string changes.
     */
    private val uiAccentStyle: Flow<UiAccentStyle> = dataStore.data
        .map { it[UI_ACCENT_STYLE] }
        .distinctUntilChanged()
        .map { name -> name?.let { runCatching { UiAccentStyle.valueOf(it) }.getOrNull() } ?: UiAccentStyle.DEFAULT }

    private val sourceTransition: Flow<TransitionSetting> = dataStore.data
        .map { prefs ->
            val name = prefs[SOURCE_TRANSITION]
            // A missing or unrecognised name resolves to NONE.
            val kind = name?.let { runCatching { TransitionKind.valueOf(it) }.getOrNull() }
                ?: TransitionKind.NONE
            val setting = TransitionSetting(
                kind = kind,
                durationMs = (prefs[SOURCE_TRANSITION_MS] ?: 300).coerceIn(100, 3000),
            )
            // Only the transition kind is mirrored; the duration is not written to syncPrefs.
            syncPrefs.edit()
                .putString(AppSettingsSnapshot.SYNC_SOURCE_TRANSITION, setting.kind.name)
                .apply()
            setting
        }

    private val adaptiveBitrateEnabled: Flow<Boolean> = dataStore.data
        .map { it[ADAPTIVE_BITRATE_ENABLED] ?: true }

    /**
     * Clamped to 500..12000 with a default of 1500, e.g. a stored 200 reads as 500.
     */
    private val adaptiveMinKbps: Flow<Int> = dataStore.data
        .map { (it[ADAPTIVE_MIN_KBPS] ?: 1500).coerceIn(500, 12000) }

    /**
     * Clamped to 500..40000 on its own, independent of the minimum above.
     */
    private val adaptiveMaxKbps: Flow<Int> = dataStore.data
        .map { (it[ADAPTIVE_MAX_KBPS] ?: 6000).coerceIn(500, 40_000) }

    /**
     * Decoding reruns only when the stored JSON string changes. A null string is passed to decode
     * unchanged.
     */
    private val webSources: Flow<List<WebSource>> = dataStore.data
        .map { it[WEB_SOURCES_JSON] }
        .distinctUntilChanged()
        .map { WebSourcesCodec.decode(it) }

    /** Reads the theme mode synchronously from the SharedPreferences mirror. */
    fun themeModeBlocking(): ThemeMode =
        syncPrefs.getString("theme_mode", null)
            ?.let { name -> runCatching { ThemeMode.valueOf(name) }.getOrNull() }
            ?: ThemeMode.SYSTEM

    /**
     * Persists [mode] to DataStore and then mirrors it to the
     * SharedPreferences copy that [themeModeBlocking] reads.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        // DataStore is written first. If the edit throws, the mirror keeps its old value.
        dataStore.edit { it[THEME_MODE] = mode.name }
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

    /** Writes [mode] to the SharedPreferences mirror only. */
    fun mirrorThemeMode(mode: ThemeMode) {
        // DataStore is left untouched here, so the next themeMode emission rewrites the mirror
        // with the stored mode.
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

}
