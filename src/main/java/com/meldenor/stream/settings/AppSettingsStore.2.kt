package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.twitch.TwitchTokenStore

import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A single top-level delegate yields one DataStore per process for "app_settings". Opening a
 * second DataStore on the same file while the first is active makes DataStore throw, so all access
 * goes through this property.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

/**
 * The class is bound as a singleton, so this one instance owns the DataStore for the whole app. It
 * also serves as the TwitchTokenStore.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : TwitchTokenStore {

    // Every flow below maps this one data stream. DataStore emits on a change to any key, and map
    // does not drop repeats, so each flow re-emits its unchanged value whenever an unrelated
    // setting is written.
    private val dataStore: DataStore<Preferences> = context.dataStore
    // This is a SharedPreferences file kept apart from the DataStore. Its values can be read
    // without suspending, unlike the DataStore flows. Writes here never trigger the flows above.
    private val syncPrefs: SharedPreferences = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)

    // The theme is stored as the enum's name. An unknown or renamed name falls back to SYSTEM
    // instead of throwing, so renaming an entry silently resets users who saved the old name.
    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE]?.let { raw -> ThemeMode.entries.firstOrNull { it.name == raw } }
            ?: ThemeMode.SYSTEM
    }

    // Blank text reads as null, so clearing the field behaves the same as never setting it.
    val kickSlug: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SLUG]?.takeUnless { it.isBlank() }
    }

    // Blank reads as null, the same as an unset channel.
    val twitchChannel: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_TWITCH_CHANNEL]?.takeUnless { it.isBlank() }
    }

    // A missing key reads as true, so the count shows until it is explicitly turned off.
    val twitchShowViewerCount: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_TWITCH_SHOW_VIEWERS] ?: true
    }

    val twitchShowUptime: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_TWITCH_SHOW_UPTIME] ?: true
    }

    // Assigned in the init block.
    private val twitchTokens: Flow<TwitchTokens>

    /** Chat message text size. */
    private val chatTextSize: Flow<ChatTextSize> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_TEXT_SIZE]
            ?.let(::parseChatTextSize)
            ?: ChatTextSize.DEFAULT
    }

    /** Whether emote images are shown. Default true. */
    private val emoteImagesEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_EMOTE_IMAGES] ?: true
    }

    /** Chat text-to-speech. Off by default. */
    private val chatTtsEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ENABLED] ?: false }

    /** TTS: skip emotes. Off by default. */
    private val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_EMOTES] ?: false }

    /** TTS: skip messages from known bots. Off by default. */
    private val chatTtsSkipBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_BOTS] ?: false }

    /** TTS: speak the sender's name before their message. Off by default. */
    private val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ANNOUNCE_SENDER] ?: false }

    /** Keep connected chats receiving while the app is backgrounded. */
    private val backgroundChatKeepAliveEnabled: Flow<Boolean> =
        dataStore.data.map { it[KEY_BACKGROUND_CHAT_KEEP_ALIVE] ?: true }

    /** Chat cleanup toggles. */
    private val chatHideEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_EMOTES] ?: true }
    // Third-party emotes default to on, like chatHideEmotes above.
    private val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_THIRD_PARTY_EMOTES] ?: true }
    // The remaining cleanup toggles default to off, so chat is unfiltered until one is enabled.
    private val chatHideBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_BOTS] ?: false }
    private val chatHideCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_COMMANDS] ?: false }
    private val chatHideDeleted: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_DELETED] ?: false }
    private val chatTtsSkipCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_COMMANDS] ?: false }
    private val chatHideEmojis: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_EMOJIS] ?: false }
    private val chatTtsSkipEmojis: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_EMOJIS] ?: false }

    /** Animate fresh overlay chat lines with a cascade. */
    private val chatCascadeAnimation: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_CASCADE_ANIMATION] ?: true }

    /** Show timestamps on chat messages. */
    private val chatTimestamps: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TIMESTAMPS] ?: true }

    /** TTS voice. `chatTtsVoiceName` is the [android.speech.tts.Voice] name
     *  (`null` = default voice); the random flag picks a random voice. */
    private val chatTtsVoiceName: Flow<String?> =
        dataStore.data.map { it[KEY_CHAT_TTS_VOICE_NAME]?.takeUnless { n -> n.isBlank() } }
    // This flag is stored separately from the voice name, so a saved name is kept while random
    // selection is on.
    private val chatTtsRandomVoice: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_RANDOM_VOICE] ?: false }

    /** TTS filter words, what to do with a match, and whether `*` counts
     *  as a match. */
    private val chatTtsBannedWords: Flow<Set<String>> =
        dataStore.data.map { it[KEY_CHAT_TTS_BANNED_WORDS] ?: emptySet() }
    // Same name-based lookup as themeMode: a stored action that matches no current entry reads as
    // SKIP_MESSAGE.
    private val chatTtsMatchAction: Flow<TtsMatchAction> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_TTS_MATCH_ACTION]?.let { raw ->
            TtsMatchAction.entries.firstOrNull { it.name == raw }
        } ?: TtsMatchAction.SKIP_MESSAGE
    }
    // Off by default, so a `*` alone does not trigger the match action.
    private val chatTtsAsteriskAsMatch: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ASTERISK_AS_MATCH] ?: false }

    /** Automatic update check. Off by default. */
    private val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_AUTO_UPDATE_CHECK] ?: false
    }

    /** "What's New" dialog state. */
    private val whatsNewLastSeenVersion: Flow<Int> = dataStore.data.map { prefs ->
        prefs[KEY_WHATS_NEW_LAST_SEEN] ?: 0
    }
    // When the key is missing, the user has not opted out. Paired with a last-seen version of 0,
    // this means the dialog state starts fresh.
    private val whatsNewOptOut: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_WHATS_NEW_OPT_OUT] ?: false
    }

    /** Kick-specific stats visibility. */
    private val kickShowViewerCount: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_VIEWERS] ?: true
    }
    // A missing key reads as true, like the other Kick stats toggles.
    private val kickShowUptime: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_UPTIME] ?: true
    }
    private val kickShowFollowers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_FOLLOWERS] ?: true
    }

    /** Whether chat badges are shown. */
    private val chatShowBadges: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_SHOW_BADGES] ?: true
    }

    /** Rumble API base URL. */
    private val rumbleApiUrl: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_API_URL]?.takeUnless { it.isBlank() }
    }

    /** Rumble-specific stats visibility. */
    private val rumbleShowViewerCount: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_VIEWERS] ?: true
    }
    // The Rumble stats toggles all read a missing key as true.
    private val rumbleShowUptime: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_UPTIME] ?: true
    }
    private val rumbleShowSentiment: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_SENTIMENT] ?: true
    }
    private val rumbleShowFollowers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_FOLLOWERS] ?: true
    }
    private val rumbleShowSubscribers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_SUBSCRIBERS] ?: true
    }
    /** Whether Rumble chat is enabled. */
    private val rumbleChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_CHAT_ENABLED] ?: false }

    /** YouTube API key, video URL and channel handle. */
    private val youtubeApiKey: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_YOUTUBE_API_KEY]?.takeUnless { it.isBlank() }
    }
    // A blank URL reads as null, the same as unset.
    private val youtubeVideoUrl: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_YOUTUBE_VIDEO_URL]?.takeUnless { it.isBlank() }
    }
    // A blank handle reads as null, the same as unset.
    private val youtubeChannelHandle: Flow<String?> = dataStore.data.map { prefs ->
        prefs[KEY_YOUTUBE_CHANNEL_HANDLE]?.takeUnless { it.isBlank() }
    }
    /** Whether YouTube chat is enabled. */
    private val youtubeChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_CHAT_ENABLED] ?: false }

    /** YouTube-specific stats visibility. */
    private val youtubeShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_VIEWERS] ?: true }
    // A missing key reads as true, matching the YouTube viewer count.
    private val youtubeShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_UPTIME] ?: true }

    /** Keep screen awake while streaming. On by default. */
    private val keepScreenOn: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KEEP_SCREEN_ON] ?: true
    }

    /** Video stabilization. Off by default. */
    private val videoStabilization: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_VIDEO_STABILIZATION] ?: false
    }

    /** Operator overlay corridor opacity (30-100%). */
    private val operatorOverlayOpacity: Flow<Float> = dataStore.data.map { prefs ->
        val raw = prefs[KEY_OVERLAY_OPACITY] ?: 0.30f
        // Stored values are clamped on read and never rewritten. For example, a stored 1.5 reads
        // as 1.0, and anything below OVERLAY_OPACITY_MIN reads as OVERLAY_OPACITY_MIN.
        raw.coerceIn(OVERLAY_OPACITY_MIN, 1f)
    }

    /** Chat overlay vertical height, as a fraction of usable screen height. */
    private val chatOverlayHeightFraction: Flow<Float> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_OVERLAY_HEIGHT_FRACTION] ?: 0.60f
    }

    /** Chat overlay width in dp. */
    private val chatOverlayWidthDp: Flow<Float> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_OVERLAY_WIDTH_DP] ?: CHAT_OVERLAY_WIDTH_DEFAULT_DP
    }

    /** Stats info panel visibility. */
    private val showStatsInfoPanel: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_STATS_INFO_PANEL] ?: true
    }

    /** Show the phone's battery stats. Off by default. */
    private val showBatteryStats: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_BATTERY_STATS] ?: false
    }

    /** Network stream stats visibility. */
    private val showNetworkStreamStats: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_NETWORK_STREAM_STATS] ?: false
    }

    /** Report temperature in Fahrenheit instead of Celsius. */
    private val useFahrenheitTemp: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_USE_FAHRENHEIT_TEMP] ?: false
    }

    /** Privacy text; falls back to [DEFAULT_PRIVACY_TEXT] when blank. */
    private val privacyText: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRIVACY_TEXT]?.takeIf { it.isNotBlank() } ?: DEFAULT_PRIVACY_TEXT
    }

    // Assigned in the init block.
    private val pipLayout: Flow<PipLayout>
    private val borderStyle: Flow<BorderStyle>
    private val lutSelection: Flow<LutSelection>
    private val filterSelection: Flow<FilterSelection>
    private val fillLightColorArgb: Flow<Int>
    private val fillLightSizeFraction: Flow<Float>
    private val looksEnabled: Flow<Boolean>
    private val lastCameraId: Flow<String?>

    /** UI accent style. */
    private val uiAccentStyle: Flow<UiAccentStyle> = dataStore.data.map { prefs ->
        UiAccentStyle(
            mode = prefs[KEY_UI_ACCENT_MODE]?.let { raw ->
                runCatching { UiAccentMode.valueOf(raw) }.getOrDefault(UiAccentMode.DEFAULT)
            } ?: UiAccentMode.DEFAULT,
            colorA = prefs[KEY_UI_ACCENT_COLOR_A] ?: UiAccentStyle.DEFAULT_COLOR_A,
            colorB = prefs[KEY_UI_ACCENT_COLOR_B] ?: UiAccentStyle.DEFAULT_COLOR_B,
            colorC = prefs[KEY_UI_ACCENT_COLOR_C] ?: UiAccentStyle.DEFAULT_COLOR_C,
            useThirdColor = prefs[KEY_UI_ACCENT_THIRD_COLOR] ?: false,
            animated = prefs[KEY_UI_ACCENT_ANIMATE] ?: false,
            speed = prefs[KEY_UI_ACCENT_SPEED] ?: UiAccentStyle.DEFAULT_SPEED,
        )
    }

    // Assigned in the init block.
    private val sourceTransition: Flow<TransitionSetting>
    private val adaptiveBitrateEnabled: Flow<Boolean>
    private val adaptiveMinKbps: Flow<Int>
    private val adaptiveMaxKbps: Flow<Int>
    private val webSources: Flow<List<WebSource>>
}
