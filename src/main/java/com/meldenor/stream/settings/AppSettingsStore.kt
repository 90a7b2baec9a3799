package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.twitch.TwitchTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

/**
 * A single top-level delegate yields one DataStore per process for "app_settings". Opening a
 * second DataStore on the same file while the first is active makes DataStore throw, so all access
 * goes through this property.
 */
internal val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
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

/**
 * App settings store backed by DataStore preferences; also serves as the [TwitchTokenStore].
 * Portable settings are encoded as small JSON entries ({"t": type code, "v": value}) for backup and import.
 *
 * Settings store: exposes each option as a [Flow] and writes it into the
 * preferences [DataStore] through a suspend setter.
 *
 * Every setting is read from one DataStore, and defaults are applied on read, so a default is
 * never written back. A few settings are also copied into syncPrefs for synchronous readers.
 * Annotated javax.inject.Singleton, so one injector hands every caller the same instance.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : TwitchTokenStore {

    // Every flow below maps this one data stream. DataStore emits on a change to any key, and map
    // does not drop repeats, so each flow re-emits its unchanged value whenever an unrelated
    // setting is written.
    private val dataStore: DataStore<Preferences> = context.appSettingsDataStore
    /**
     * SharedPreferences copy for reads that cannot suspend. The apply() calls below write it
     * asynchronously.
     */
    // This is a SharedPreferences file kept apart from the DataStore. Its values can be read
    // without suspending, unlike the DataStore flows. Writes here never trigger the flows above.
    private val syncPrefs: SharedPreferences = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)

    // The theme is stored as the enum's name. An unknown or renamed name falls back to SYSTEM
    // instead of throwing, so renaming an entry silently resets users who saved the old name.
    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE]?.let { raw -> ThemeMode.entries.firstOrNull { it.name == raw } }
            ?: ThemeMode.SYSTEM
    }

    // Blank text reads as empty, so clearing the field behaves the same as never setting it.
    val kickSlug: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SLUG]?.takeUnless { it.isBlank() }.orEmpty()
    }

    /**
     * Emits an empty string when no channel has been saved.
     */
    val twitchChannel: Flow<String> = dataStore.data.map { preferences ->
        preferences[KEY_TWITCH_CHANNEL].orEmpty()
    }

    /**
     * Defaults to shown until the user turns it off.
     */
    val twitchShowViewerCount: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_TWITCH_SHOW_VIEWERS] ?: true
    }

    /**
     * Defaults to shown until the user turns it off.
     */
    val twitchShowUptime: Flow<Boolean> = flow { dataStore.data.collect(TwitchShowUptimeCollector(this)) }

    // Tokens count as present only when the access and refresh tokens are both stored. A missing
    // expiry reads as 0.
    val twitchTokens: Flow<TwitchTokens?> = dataStore.data.map { preferences ->
        val accessToken = preferences[KEY_TWITCH_ACCESS_TOKEN]
        val refreshToken = preferences[KEY_TWITCH_REFRESH_TOKEN]
        if (accessToken == null || refreshToken == null) {
            null
        } else {
            TwitchTokens(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAtEpochMs = preferences[KEY_TWITCH_TOKEN_EXPIRY] ?: 0L,
            )
        }
    }

    /** Chat message text size. */
    val chatTextSize: Flow<ChatTextSize> = ChatTextSizeFlow(dataStore.data, this)

    /**
     * Defaults to enabled when never set.
     */
    val emoteImagesEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_EMOTE_IMAGES] ?: true
    }

    /**
     * Text-to-speech stays off until explicitly enabled.
     */
    val chatTtsEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ENABLED] ?: false }

    /** TTS: skip emotes. On by default. */
    val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_EMOTES] ?: true }

    /** TTS: skip messages from known bots. On by default. */
    val chatTtsSkipBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_BOTS] ?: true }

    /** TTS: speak the sender's name before their message. Off by default. */
    val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ANNOUNCE_SENDER] ?: false }

    /** Keep connected chats receiving while the app is backgrounded. */
    val backgroundChatKeepAliveEnabled: Flow<Boolean> =
        flow { dataStore.data.collect(BackgroundChatKeepAliveCollector(this)) }

    /** Chat cleanup toggles. */
    val chatHideEmotes: Flow<Boolean> = flow { dataStore.data.collect(ChatHideEmotesCollector(this)) }
    // Third-party emotes default to on.
    val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_THIRD_PARTY_EMOTES] ?: true }
    // The remaining cleanup toggles default to off, so chat is unfiltered until one is enabled.
    val chatHideBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_BOTS] ?: false }
    val chatHideCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_COMMANDS] ?: false }
    val chatHideDeleted: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_DELETED] ?: false }
    // Like the other TTS skips, commands are skipped for speech until the user turns this off.
    val chatTtsSkipCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_COMMANDS] ?: true }
    val chatHideEmojis: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_EMOJIS] ?: false }
    /**
     * Whether emojis are left out of chat text-to-speech. Default true.
     * Only affects speech, not on-screen chat rendering.
     */
    val chatTtsSkipEmojis: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_EMOJIS] ?: true }

    /**
     * Whether newly-arrived chat rows animate in. Default true (on).
     */
    val chatCascadeAnimation: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_CASCADE_ANIMATION] ?: true }

    /**
     * Whether each chat row shows the time its message arrived. Default true.
     */
    val chatTimestamps: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TIMESTAMPS] ?: true }

    /** TTS voice. `chatTtsVoiceName` is the [android.speech.tts.Voice] name
     *  (blank = default voice); the random flag picks a random voice. */
    val chatTtsVoiceName: Flow<String> =
        dataStore.data.map { it[KEY_CHAT_TTS_VOICE_NAME]?.takeUnless { n -> n.isBlank() }.orEmpty() }
    // This flag is stored separately from the voice name, so a saved name is kept while random
    // selection is on.
    val chatTtsRandomVoice: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_RANDOM_VOICE] ?: false }

    /**
     * Words/phrases checked against chat messages before they are spoken
     * aloud. See [chatTtsMatchAction] for what happens to a matching message.
     * With no stored set, this yields an empty set.
     */
    val chatTtsBannedWords: Flow<Set<String>> =
        dataStore.data.map { it[KEY_CHAT_TTS_BANNED_WORDS] ?: emptySet() }
    // Same name-based lookup as themeMode: a stored action that matches no current entry reads as
    // SKIP_MESSAGE.
    val chatTtsMatchAction: Flow<TtsMatchAction> = dataStore.data.map { prefs ->
        prefs[KEY_CHAT_TTS_MATCH_ACTION]?.let { raw ->
            TtsMatchAction.entries.firstOrNull { it.name == raw }
        } ?: TtsMatchAction.SKIP_MESSAGE
    }
    // Off by default, so a `*` alone does not trigger the match action.
    val chatTtsAsteriskAsMatch: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ASTERISK_AS_MATCH] ?: false }

    /**
     * Whether the automatic check for updates is enabled. Default true.
     */
    val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_AUTO_UPDATE_CHECK] ?: true
    }

    /**
     * The version code at which the "What's new" sheet was last dismissed,
     * or 0 if it never was.
     */
    // An absent key reads as 0, which is below any real version code, so a user who never
    // dismissed the sheet compares as having seen nothing.
    val whatsNewLastSeenVersion: Flow<Int> = PreferenceIntFlow(dataStore.data.map { it[KEY_WHATS_NEW_LAST_SEEN] })
    /**
     * Opt out of "What's new" sheets after the first launch. Default false.
     */
    // When the key is missing, the user has not opted out. Paired with a last-seen version of 0,
    // this means the dialog state starts fresh.
    val whatsNewOptOut: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_WHATS_NEW_OPT_OUT] ?: false
    }

    /**
     * Show a Kick channel's viewer count on the player overlay. Default true.
     */
    val kickShowViewerCount: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_VIEWERS] ?: true
    }
    /**
     * Show how long a Kick channel has been live on the player overlay.
     * Default true.
     */
    val kickShowUptime: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_UPTIME] ?: true
    }
    val kickShowFollowers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_KICK_SHOW_FOLLOWERS] ?: true
    }

    /** Whether chat badges are shown. */
    val chatShowBadges: Flow<Boolean> = ChatShowBadgesFlow(dataStore.data)

    /** Rumble API base URL. */
    val rumbleApiUrl: Flow<String> = RumbleApiUrlFlow(dataStore.data)

    /**
     * Viewer count, uptime, sentiment, followers and subscribers default to on. Chat defaults to
     * off.
     */
    val rumbleShowViewerCount: Flow<Boolean> = RumbleShowViewersFlow(dataStore.data)
    // The Rumble stats toggles all read a missing key as true.
    val rumbleShowUptime: Flow<Boolean> = RumbleShowUptimeFlow(dataStore.data)
    val rumbleShowSentiment: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_SENTIMENT] ?: true
    }
    val rumbleShowFollowers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_FOLLOWERS] ?: true
    }
    val rumbleShowSubscribers: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_RUMBLE_SHOW_SUBSCRIBERS] ?: true
    }
    /** Whether Rumble chat is enabled. */
    val rumbleChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_CHAT_ENABLED] ?: false }

    /** YouTube API key, video URL and channel handle; each reads "" when unset. */
    val youtubeApiKey: Flow<String> = dataStore.data.map { it[KEY_YOUTUBE_API_KEY] ?: "" }
    val youtubeVideoUrl: Flow<String> = dataStore.data.map { it[KEY_YOUTUBE_VIDEO_URL] ?: "" }
    val youtubeChannelHandle: Flow<String> = dataStore.data.map { it[KEY_YOUTUBE_CHANNEL_HANDLE] ?: "" }
    /** Whether YouTube chat is enabled. */
    val youtubeChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_CHAT_ENABLED] ?: false }

    /** YouTube-specific stats visibility. */
    val youtubeShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_VIEWERS] ?: true }
    /**
     * YouTube uptime defaults to on, like Rumble uptime.
     */
    val youtubeShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_UPTIME] ?: true }

    // A missing key yields the default its collector names, so a fresh install reads
    // keep-screen-on true, opacity 1, height 1 and width 340.
    /** Keep screen awake while streaming. On by default. */
    val keepScreenOn: Flow<Boolean> = KeepScreenOnFlow(dataStore.data)

    /** Video stabilization. Off by default. */
    val videoStabilization: Flow<Boolean> = VideoStabilizationFlow(dataStore.data)

    /** Operator overlay corridor opacity (30-100%). */
    val operatorOverlayOpacity: Flow<Float> = OperatorOverlayOpacityFlow(dataStore.data)

    /** Chat overlay vertical height, as a fraction of usable screen height. */
    val chatOverlayHeightFraction: Flow<Float> = dataStore.data.chatOverlayHeightFraction()

    /** Chat overlay width in dp. */
    val chatOverlayWidthDp: Flow<Float> = dataStore.data.chatOverlayWidthDp()

    /** Stats info panel visibility. */
    val showStatsInfoPanel: Flow<Boolean> = dataStore.data.showStatsInfoPanel()

    /** Show the phone's battery stats. On by default. */
    val showBatteryStats: Flow<Boolean> = BatteryStatsShownFlow(dataStore.data)

    /** Network stream stats visibility. */
    val showNetworkStreamStats: Flow<Boolean> = NetworkStreamStatsShownFlow(dataStore.data)

    /** Report temperature in Fahrenheit instead of Celsius. */
    val useFahrenheitTemp: Flow<Boolean> = UseFahrenheitTempFlow(dataStore.data)

    /** Privacy text; a missing key reads as "Be right back". */
    val privacyText: Flow<String> = PrivacyTextFlow(dataStore.data)

    val pipLayout: Flow<PipLayout> = PipLayoutFlow(PipPrefsRawFlow(dataStore.data))
    val borderStyle: Flow<BorderStyle> = BorderStyleFlow(BorderPrefsRawFlow(dataStore.data))
    val lutSelection: Flow<LutSelection> = LutSelectionFlow(dataStore.data)
    val filterSelection: Flow<FilterSelection> = FilterSelectionFlow(dataStore.data)
    val fillLightColorArgb: Flow<Int> = FillLightColorFlow(dataStore.data)
    val fillLightSizeFraction: Flow<Float> = FillLightSizeFlow(dataStore.data)
    val looksEnabled: Flow<Boolean> = LooksEnabledFlow(dataStore.data)
    val lastCameraId: Flow<String?> = LastCameraIdFlow(dataStore.data)

    /** UI accent style. */
    val uiAccentStyle: Flow<UiAccentStyle> = UiAccentStyleFlow(UiAccentPrefsRawFlow(dataStore.data))

    val sourceTransition: Flow<TransitionSetting> = TransitionSettingFlow(dataStore.data, this)
    /**
     * Defaults to true, the same default as the synchronous mirror read.
     */
    val adaptiveBitrateEnabled: Flow<Boolean> = AbrEnabledFlow(dataStore.data)
    val adaptiveMinKbps: Flow<Int> = AbrMinKbpsFlow(dataStore.data)
    val adaptiveMaxKbps: Flow<Int> = flow { dataStore.data.collect(AbrMaxKbpsCollector(this)) }
    /**
     * Decoding reruns on every emission of the stored JSON string. A missing key reads as "[]".
     */
    val webSources: Flow<List<WebSource>> = WebSourceListFlow(WebSourcesJsonFlow(dataStore.data))

    // ---- Kick ----

    suspend fun setKickSlug(slug: String) {
        // Trimmed and lowercased with Locale.ROOT, as in cacheChannelIds, so the comparison in
        // kickSlugEdit and the cache's slug prefix agree regardless of device locale.
        val normalizedSlug = slug.trim().lowercase(Locale.ROOT)
        dataStore.edit(kickSlugEdit(normalizedSlug))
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
        // Stored as "slug|chatroomId|channelId", so slug " Foo " with IDs 12 and 34 is stored as
        // "foo|12|34", the form decodeKickIdCache reads back.
        dataStore.edit { it.cacheChannelIds(slug.trim().lowercase(Locale.ROOT), ids, confirmed) }
    }

    /**
     * Each setter is its own edit transaction, so changing several toggles is not atomic and
     * collectors may see them land one at a time.
     */
    suspend fun setKickShowViewerCount(enabled: Boolean) { dataStore.edit { it[KEY_KICK_SHOW_VIEWERS] = enabled } }
    suspend fun setKickShowUptime(enabled: Boolean) { dataStore.edit { it[KEY_KICK_SHOW_UPTIME] = enabled } }
    suspend fun setKickShowFollowers(enabled: Boolean) { dataStore.edit(kickShowFollowersEdit(enabled)) }
    suspend fun setChatShowBadges(enabled: Boolean) { dataStore.edit { it.setChatShowBadges(enabled) } }

    // ---- Twitch ----

    suspend fun setTwitchChannel(channel: String) {
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_CHANNEL] = channel.trim().trimStart('@').lowercase(Locale.ROOT)
        }
    }

    suspend fun setTwitchShowViewerCount(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_SHOW_VIEWERS] = enabled
        }
    }

    suspend fun setTwitchShowUptime(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_TWITCH_SHOW_UPTIME] = enabled }
    }

    /**
     * Reads a single snapshot rather than observing later changes.
     */
    override suspend fun currentTwitchTokens(): TwitchTokens? = twitchTokens.first()

    override suspend fun setTwitchTokens(tokens: TwitchTokens) {
        // All three fields are written in one edit, so readers never see a mix of old and new
        // tokens.
        dataStore.edit { preferences ->
            preferences[KEY_TWITCH_ACCESS_TOKEN] = tokens.accessToken
            preferences[KEY_TWITCH_REFRESH_TOKEN] = tokens.refreshToken
            preferences[KEY_TWITCH_TOKEN_EXPIRY] = tokens.expiresAtEpochMs
        }
    }

    override suspend fun clearTwitchTokens() {
        dataStore.edit { preferences ->
            preferences.remove(KEY_TWITCH_ACCESS_TOKEN)
            preferences.remove(KEY_TWITCH_REFRESH_TOKEN)
            preferences.remove(KEY_TWITCH_TOKEN_EXPIRY)
        }
    }

    // ---- Chat ----

    suspend fun setChatTextSize(size: ChatTextSize) {
        dataStore.edit { preferences -> preferences.setChatTextSize(size) }
    }

    suspend fun setEmoteImagesEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_EMOTE_IMAGES] = enabled }
    }

    suspend fun setChatTtsEnabled(enabled: Boolean) {
        dataStore.edit { preferences -> preferences[KEY_CHAT_TTS_ENABLED] = enabled }
    }

    /**
     * The edit is an atomic read-modify-write that suspends until the value is persisted, and the
     * flows then emit the new value.
     */
    suspend fun setChatTtsSkipEmotes(skip: Boolean) {
        dataStore.edit { it[KEY_CHAT_TTS_SKIP_EMOTES] = skip }
    }

    suspend fun setChatTtsSkipBots(skip: Boolean) {
        dataStore.edit { it[KEY_CHAT_TTS_SKIP_BOTS] = skip }
    }

    suspend fun setChatTtsAnnounceSender(announce: Boolean) {
        dataStore.edit { it[KEY_CHAT_TTS_ANNOUNCE_SENDER] = announce }
    }

    suspend fun setBackgroundChatKeepAliveEnabled(enabled: Boolean) {
        dataStore.edit { it.setBackgroundChatKeepAliveEnabled(enabled) }
    }

    suspend fun setChatHideEmotes(hide: Boolean) {
        dataStore.edit { it[KEY_CHAT_HIDE_EMOTES] = hide }
    }

    suspend fun setChatThirdPartyEmotes(enabled: Boolean) {
        dataStore.edit { it[KEY_CHAT_THIRD_PARTY_EMOTES] = enabled }
    }

    suspend fun setChatHideBots(hide: Boolean) {
        dataStore.edit { it[KEY_CHAT_HIDE_BOTS] = hide }
    }

    suspend fun setChatHideCommands(hide: Boolean)      { dataStore.edit { it[KEY_CHAT_HIDE_COMMANDS] = hide } }
    suspend fun setChatHideDeleted(hide: Boolean)       { dataStore.edit { it.setChatHideDeleted(hide) } }
    suspend fun setChatTtsSkipCommands(skip: Boolean)   { dataStore.edit { it[KEY_CHAT_TTS_SKIP_COMMANDS] = skip } }
    suspend fun setChatHideEmojis(hide: Boolean)        { dataStore.edit { it.setChatHideEmojis(hide) } }

    suspend fun setChatTtsSkipEmojis(skip: Boolean) {
      dataStore.edit { it.setChatTtsSkipEmojis(skip) }
    }

    suspend fun setChatCascadeAnimation(enabled: Boolean) {
      dataStore.edit { it.setChatCascadeAnimation(enabled) }
    }

    suspend fun setChatTimestamps(enabled: Boolean) {
      dataStore.edit { it.setChatTimestamps(enabled) }
    }

    suspend fun setChatTtsVoiceName(name: String) {
      dataStore.edit { it.setChatTtsVoiceName(name) }
    }

    suspend fun setChatTtsRandomVoice(random: Boolean) {
      dataStore.edit { it.setChatTtsRandomVoice(random) }
    }

    suspend fun setChatTtsBannedWords(words: Set<String>) {
      dataStore.edit { it.setChatTtsBannedWords(words) }
    }

    suspend fun setChatTtsMatchAction(action: TtsMatchAction) {
      // The constant's name is persisted, so renaming a TtsMatchAction constant makes saved
      // choices read back as BEEP.
      dataStore.edit { it.setChatTtsMatchAction(action) }
    }

    suspend fun setChatTtsAsteriskAsMatch(enabled: Boolean) {
      dataStore.edit { it.setChatTtsAsteriskAsMatch(enabled) }
    }

    suspend fun setChatOverlayHeightFraction(fraction: Float) {
        dataStore.edit { it.setChatOverlayHeightFraction(fraction) }
    }

    suspend fun setChatOverlayWidthDp(widthDp: Float) {
        dataStore.edit { it.setChatOverlayWidthDp(widthDp) }
    }

    // ---- Updates ----

    suspend fun setAutoUpdateCheckEnabled(enabled: Boolean) {
      dataStore.edit { it[KEY_AUTO_UPDATE_CHECK] = enabled }
    }

    suspend fun setWhatsNewLastSeenVersion(versionCode: Int) {
      dataStore.edit { it[KEY_WHATS_NEW_LAST_SEEN] = versionCode }
    }

    suspend fun setWhatsNewOptOut(optOut: Boolean) {
      dataStore.edit { it[KEY_WHATS_NEW_OPT_OUT] = optOut }
    }

    // ---- Rumble ----

    /**
     * Input is trimmed before storing, so a whitespace-only URL is saved as "" and reads the same
     * as an unset one.
     */
    suspend fun setRumbleApiUrl(url: String) { dataStore.edit { it[KEY_RUMBLE_API_URL] = url.trim() } }
    suspend fun setRumbleShowViewerCount(enabled: Boolean) { dataStore.edit { it[KEY_RUMBLE_SHOW_VIEWERS] = enabled } }
    suspend fun setRumbleShowUptime(enabled: Boolean) { dataStore.edit { it[KEY_RUMBLE_SHOW_UPTIME] = enabled } }
    suspend fun setRumbleShowSentiment(enabled: Boolean) { dataStore.edit { it[KEY_RUMBLE_SHOW_SENTIMENT] = enabled } }
    suspend fun setRumbleShowFollowers(enabled: Boolean) { dataStore.edit(rumbleShowFollowersEdit(enabled)) }
    suspend fun setRumbleShowSubscribers(enabled: Boolean) { dataStore.edit(rumbleShowSubscribersEdit(enabled)) }
    suspend fun setRumbleChatEnabled(enabled: Boolean) { dataStore.edit { it[KEY_RUMBLE_CHAT_ENABLED] = enabled } }

    // ---- YouTube ----

    suspend fun setYoutubeApiKey(key: String) {
        dataStore.edit { it[KEY_YOUTUBE_API_KEY] = key }
    }

    suspend fun setYoutubeVideoUrl(url: String) {
        dataStore.edit { it[KEY_YOUTUBE_VIDEO_URL] = url.trim() }
    }
    suspend fun setYoutubeChannelHandle(handle: String) {
        dataStore.edit { it.applyYoutubeChannelHandle(handle) }
    }
    suspend fun setYoutubeChatEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_YOUTUBE_CHAT_ENABLED] = enabled }
    }
    suspend fun setYoutubeShowViewerCount(enabled: Boolean) {
        dataStore.edit { it[KEY_YOUTUBE_SHOW_VIEWERS] = enabled }
    }
    suspend fun setYoutubeShowUptime(enabled: Boolean) {
        dataStore.edit { it[KEY_YOUTUBE_SHOW_UPTIME] = enabled }
    }

    // ---- Display ----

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
        dataStore.edit { it[KEY_THEME_MODE] = mode.name }
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

    /** Writes [mode] to the SharedPreferences mirror only. */
    fun mirrorThemeMode(mode: ThemeMode) {
        // DataStore is left untouched here, so the next themeMode emission rewrites the mirror
        // with the stored mode.
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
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
        dataStore.edit { it[KEY_KEEP_SCREEN_ON] = enabled }
        syncPrefs.edit().putBoolean(SYNC_KEY_KEEP_SCREEN_ON, enabled).apply()
    }

    suspend fun setVideoStabilization(enabled: Boolean) {
        dataStore.edit { it[KEY_VIDEO_STABILIZATION] = enabled }
    }

    suspend fun setOperatorOverlayOpacity(opacity: Float) {
        // Opacity is clamped to 0 through 1 before saving.
        dataStore.edit { it[KEY_OVERLAY_OPACITY] = opacity.coerceIn(0f, 1f) }
    }

    suspend fun setShowStatsInfoPanel(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs.applyShowStatsInfoPanel(enabled)
        }
    }

    suspend fun setShowBatteryStats(enabled: Boolean) {
        dataStore.edit(showBatteryStatsEdit(enabled))
    }

    suspend fun setShowNetworkStreamStats(enabled: Boolean) {
        dataStore.edit(showNetworkStreamStatsEdit(enabled))
    }

    suspend fun setUseFahrenheitTemp(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs.applyUseFahrenheitTemp(enabled)
        }
    }

    suspend fun setPrivacyText(text: String) {
        dataStore.edit { prefs ->
            prefs[KEY_PRIVACY_TEXT] = text
        }
    }

    suspend fun setSourceTransition(setting: TransitionSetting) {
        dataStore.edit { it[KEY_SOURCE_TRANSITION] = setting.name }
    }

    // ---- Picture-in-picture and border ----

    suspend fun setPipCorner(corner: InsetCorner) {
        // Stored by enum name, so renaming a constant leaves earlier saved strings unmatched when
        // parseInsetCorner reads them back.
        dataStore.edit { prefs ->
            prefs[KEY_PIP_CORNER] = corner.name
        }
    }

    suspend fun setPipMainSlot(slot: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_PIP_MAIN_SLOT] = slot
        }
    }

    suspend fun setPipShape(shape: InsetShape) {
        dataStore.edit { prefs ->
            prefs[KEY_PIP_SHAPE] = shape.name
        }
    }

    suspend fun setPipMarginH(horizontalPx: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_PIP_MARGIN_H] = horizontalPx
        }
    }

    suspend fun setPipMarginV(verticalPx: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_PIP_MARGIN_V] = verticalPx
        }
    }

    suspend fun setBorderStyle(style: BorderStyle) {
        // Mode is saved by its name string, and the other nine fields under their own keys.
        dataStore.edit { prefs ->
            prefs[KEY_BORDER_MODE] = style.mode.name
            prefs[KEY_BORDER_COLOR_A] = style.colorA
            prefs[KEY_BORDER_COLOR_B] = style.colorB
            prefs[KEY_BORDER_COLOR_C] = style.colorC
            prefs[KEY_BORDER_THIRD_COLOR] = style.enableThirdColor
            prefs[KEY_BORDER_DOUBLE] = style.enableDouble
            prefs[KEY_BORDER_THICKNESS] = style.thickness
            prefs[KEY_BORDER_OPACITY] = style.opacity
            prefs[KEY_BORDER_ANIMATE] = style.animate
            prefs[KEY_BORDER_SPEED] = style.speed
        }
    }

    suspend fun setUiAccentStyle(style: UiAccentStyle) {
        dataStore.edit { it.applyUiAccentStyle(style) }
    }

    // ─── Looks: LUT ──────────────────────────────────────────────────────────

    suspend fun setLutPreset(preset: LutPreset) {
        dataStore.edit(lutPresetEdit(preset))
    }

    suspend fun setLutIntensity(intensity: Float) {
        // Clamped on write as well as on read, so the stored value stays within 0..1.
        dataStore.edit { prefs ->
            prefs[KEY_LUT_INTENSITY] = intensity.coerceIn(0f, 1f)
        }
    }

    /** Location of the custom LUT file: `filesDir/custom_lut.cube`. */
    private val customLutFile: File
        get() = File(context.filesDir, "custom_lut.cube")

    // ─── Custom LUT ──────────────────────────────────────────────────────────

    /**
     * Only the flag changes; the LUT file is left untouched, so enabling does not guarantee
     * hasCustomLutFile() is true.
     */
    suspend fun setUseCustomLut(enabled: Boolean) {
        dataStore.edit { it.applyUseCustomLut(enabled) }
    }

    suspend fun hasCustomLutFile(): Boolean = withContext(Dispatchers.IO) { customLutFile.exists() }

    // Returns null when the file is missing or cannot be read.
    suspend fun readCustomLutText(): String? = withContext(Dispatchers.IO) {
        // Any read failure becomes null, the same as a missing file, so callers cannot tell the
        // two apart.
        runCatching { customLutFile.takeIf { it.exists() }?.readText() }.getOrNull()
    }

    /** Writes [cubeText] to the custom LUT file, then turns the custom LUT on. */
    suspend fun setCustomLut(cubeText: String) {
        withContext(Dispatchers.IO) {
            customLutFile.writeText(cubeText)
        }
        // Runs only after the file write returns; if writeText throws, the flag keeps its old
        // value, so the flag never turns on for a LUT whose text was not written. The revision
        // bump makes a replaced file load again.
        dataStore.edit { it.setCustomLut() }
    }

    // ─── Camera Filters ──────────────────────────────────────────────────────

    suspend fun setCameraFilter(filter: CameraFilter) {
        dataStore.edit { it.setCameraFilter(filter) }
    }

    suspend fun setCameraFilterIntensity(intensity: Float) {
        // Values outside 0..1 are clamped before storage: 1.5 is stored as 1.0, and -0.2 as 0.0.
        dataStore.edit { it.setCameraFilterIntensity(intensity) }
    }

    // ─── Fill Light ──────────────────────────────────────────────────────────

    suspend fun setFillLightColorArgb(colorArgb: Int) {
        dataStore.edit(fillLightColorArgbEdit(colorArgb))
    }

    suspend fun setFillLightSizeFraction(fraction: Float) {
        dataStore.edit(fillLightSizeFractionEdit(fraction))
    }

    // ─── Looks ───────────────────────────────────────────────────────────────

    suspend fun setLooksEnabled(enabled: Boolean) {
        dataStore.edit(looksEnabledEdit(enabled))
    }

    // ─── Last Active Camera ──────────────────────────────────────────────────

    suspend fun setLastCameraId(cameraId: String?) {
        // Null removes the key instead of storing a value, so lastCameraId then emits null.
        if (cameraId == null) dataStore.edit { it.remove(KEY_LAST_CAMERA_ID) } else dataStore.edit(lastCameraIdEdit(cameraId))
    }

    // ---- Adaptive bitrate ----

    /** Synchronous mirror read. */
    fun adaptiveBitrateEnabledBlocking(): Boolean = syncPrefs.getBoolean("adaptive_bitrate_enabled", true)

    /** Writes the value to the synchronous mirror only. */
    fun mirrorAdaptiveBitrateEnabled(enabled: Boolean) {
        // DataStore is left unchanged, so adaptiveBitrateEnabled and the blocking read can
        // disagree until the next full write.
        syncPrefs.edit().putBoolean("adaptive_bitrate_enabled", enabled).apply()
    }

    suspend fun setAdaptiveBitrateEnabled(enabled: Boolean) {
        // DataStore is written first; if the edit throws, the mirror is not touched.
        dataStore.edit { it[KEY_ABR_ENABLED] = enabled }
        syncPrefs.edit().putBoolean("adaptive_bitrate_enabled", enabled).apply()
    }

    suspend fun setAdaptiveBounds(minKbps: Int, maxKbps: Int) {
        // Both bounds are written in one edit, so readers never see a min from one call and a max
        // from another.
        val reconciled = AdaptiveBitratePrefs.reconcile(minKbps, maxKbps)
        dataStore.edit {
            it[KEY_ABR_MIN_KBPS] = reconciled.first
            it[KEY_ABR_MAX_KBPS] = reconciled.second
        }
    }

    // ---- Web sources ----

    /**
     * Inserts or replaces a web source by id, preserving the saved list order when it already exists.
     * A source that would pass the total or visual cap is not saved.
     */
    suspend fun upsertWebSource(source: WebSource) {
        // Sanitized before the transaction, so the stored copy is always the sanitized one.
        val cleanSource = WebSourceCodec.sanitize(source)
        dataStore.edit { prefs ->
            val current = WebSourceCodec.parse(prefs[KEY_WEB_SOURCES] ?: "[]")
            // Only the entry with this id is replaced; no match appends at the end.
            val next = WebSourceCodec.upsertInto(current, cleanSource) ?: return@edit
            prefs[KEY_WEB_SOURCES] = WebSourceCodec.encode(next)
        }
    }

    /**
     * Transactional read-modify-write for a single web source.
     * No-ops when [id] is no longer in the saved list.
     */
    suspend fun updateWebSource(id: String, patch: (WebSource) -> WebSource) {
        dataStore.edit { prefs ->
            val current = WebSourceCodec.parse(prefs[KEY_WEB_SOURCES] ?: "[]")
            // Leaving the block without writing keeps the stored list unchanged.
            val next = WebSourceCodec.patchById(current, id, patch) ?: return@edit
            prefs[KEY_WEB_SOURCES] = WebSourceCodec.encode(next)
        }
    }

    suspend fun removeWebSource(id: String) {
        dataStore.edit { prefs ->
            val remaining = WebSourceCodec.parse(prefs[KEY_WEB_SOURCES] ?: "[]").filterNot { it.id == id }
            prefs[KEY_WEB_SOURCES] = WebSourceCodec.encode(remaining)
        }
    }

    suspend fun setWebSourceEnabled(id: String, enabled: Boolean) {
        dataStore.edit { prefs -> prefs.applyWebSourceEnabled(id, enabled) }
    }

    // ---- Portable settings ----

    /**
     * Exports the settings listed in [PORTABLE_SETTING_TYPES] to a JSONObject, one encoded entry
     * per key, so [importPortableSettings] can restore them.
     */
    suspend fun exportPortableSettings(): JSONObject {
        val preferences = dataStore.data.first()
        val exported = JSONObject()
        // Only keys with a stored value are exported; a setting still on its default is left out,
        // and the import gives it the default again.
        for ((key, value) in preferences.asMap()) {
            if (PORTABLE_SETTING_TYPES.containsKey(key.name)) {
                val encoded = encodePrefValue(value)
                // Values encodePrefValue cannot encode are dropped rather than failing the whole
                // export.
                if (encoded != null) {
                    exported.put(key.name, encoded)
                }
            }
        }
        return exported
    }

    /** Restores exported settings, then mirrors the committed values backing the synchronous reads. */
    suspend fun importPortableSettings(obj: JSONObject) {
        // edit returns the preferences as committed, so the mirror below only sees values that
        // actually landed.
        val committed = dataStore.edit { it.importPortableSettingsCommitted(obj, this) }
        // The mirror is filled from the snapshot returned by the commit, so a key the import left
        // unset resets its mirror to the same default the flows use.
        syncPrefs.edit()
            .putString("theme_mode", committed[KEY_THEME_MODE] ?: "SYSTEM")
            .putBoolean("keep_screen_on", committed[KEY_KEEP_SCREEN_ON] ?: true)
            .putBoolean("adaptive_bitrate_enabled", committed[KEY_ABR_ENABLED] ?: true)
            .apply()
    }

    /**
     * Floats are written as doubles; applyPrefValue narrows "f" entries back with toFloat, so both
     * sides must change together. Unsupported types return null and are not exported.
     */
    private fun encodePrefValue(value: Any?): JSONObject? = when (value) {
        is Boolean -> JSONObject().put("t", "b").put("v", value)
        is Int -> JSONObject().put("t", "i").put("v", value)
        is Long -> JSONObject().put("t", "l").put("v", value)
        is Float -> JSONObject().put("t", "f").put("v", value.toDouble())
        is Double -> JSONObject().put("t", "d").put("v", value)
        is String -> JSONObject().put("t", "s").put("v", value)
        is Set<*> -> JSONObject().put("t", "ss").put("v", JSONArray(ArrayList<String>().apply {
            // Non-String members are dropped silently, so a mixed set exports only its strings.
            for (s in value) if (s is String) add(s)
        }))
        else -> null
    }

    internal fun applyPrefValue(prefs: MutablePreferences, name: String, entry: JSONObject) {
        // A missing or unknown type code falls through every branch, so the entry is skipped and
        // any stored value is kept.
        when (entry.optString("t")) {
            "b" -> prefs[booleanPreferencesKey(name)] = entry.optBoolean("v")
            "i" -> prefs[intPreferencesKey(name)] = entry.optInt("v")
            "l" -> prefs[longPreferencesKey(name)] = entry.optLong("v")
            "f" -> prefs[floatPreferencesKey(name)] = entry.optDouble("v").toFloat()
            "d" -> prefs[doublePreferencesKey(name)] = entry.optDouble("v")
            "s" -> prefs[stringPreferencesKey(name)] = entry.optString("v")
            "ss" -> {
                // A missing or non-array "v" leaves the existing set untouched rather than
                // clearing it.
                val arr = entry.optJSONArray("v") ?: return
                // Converting to a set drops duplicates and array order.
                prefs[stringSetPreferencesKey(name)] = List(arr.length()) { arr.optString(it) }.toSet()
            }
        }
    }

    /**
     * The type codes must match encodePrefValue, applyPrefValue and PORTABLE_SETTING_TYPES. An
     * unknown code yields null.
     */
    internal fun prefKeyFor(name: String, type: String): Preferences.Key<*>? = when (type) {
        "b" -> booleanPreferencesKey(name)
        "i" -> intPreferencesKey(name)
        "l" -> longPreferencesKey(name)
        "f" -> floatPreferencesKey(name)
        "d" -> doublePreferencesKey(name)
        "s" -> stringPreferencesKey(name)
        "ss" -> stringSetPreferencesKey(name)
        else -> null
    }

    // Raw, nullable snapshots of the grouped border, UI accent and PiP prefs.
    internal data class BorderPrefsRaw(val mode: String?, val colorA: Int?, val colorB: Int?, val colorC: Int?, val thirdColor: Boolean?, val double: Boolean?, val thickness: Float?, val opacity: Float?, val animate: Boolean?, val speed: Float?)
    internal data class UiAccentPrefsRaw(val mode: String?, val colorA: Int?, val colorB: Int?, val colorC: Int?, val thirdColor: Boolean?, val animate: Boolean?, val speed: Float?)
    internal data class PipPrefsRaw(val corner: String?, val mainSlot: Int?, val shape: String?, val marginH: Int?, val marginV: Int?)

    /**
     * Each key's string is the name its value is stored under, and BACKUP_EXCLUDED_KEYS and
     * PORTABLE_SETTING_TYPES both read it through .name. Renaming a string leaves values saved
     * under the old name unread. LEGACY_PORTABLE_KEY_RENAMES remaps only the portable names it
     * lists. Changing a key's preference type also means changing its type letter in
     * PORTABLE_SETTING_TYPES, or the two disagree.
     */
    companion object {
        /**
         * Stored as "operator_overlay_opacity", which does not follow the constant's name. Keep
         * the string when renaming the constant.
         */
        internal val KEY_OVERLAY_OPACITY = floatPreferencesKey("operator_overlay_opacity")
        internal val KEY_CHAT_OVERLAY_HEIGHT_FRACTION = floatPreferencesKey("chat_overlay_height_fraction")
        internal val KEY_CHAT_OVERLAY_WIDTH_DP = floatPreferencesKey("chat_overlay_width_dp")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        internal val KEY_KICK_SLUG = stringPreferencesKey("kick_slug")
        /**
         * The chatroom cache and its confirmed flag are both excluded from backups and absent from
         * portable settings, so a restore brings back neither.
         */
        internal val KEY_KICK_CHATROOM = stringPreferencesKey("kick_chatroom_cache")
        internal val KEY_KICK_CHATROOM_CONFIRMED = booleanPreferencesKey("kick_chatroom_cache_confirmed")
        internal val KEY_KICK_SUBSCRIBER_BADGE_TIERS =
            stringSetPreferencesKey("kick_subscriber_badge_tiers_cache")
        internal val KEY_TWITCH_CHANNEL = stringPreferencesKey("twitch_channel")
        internal val KEY_TWITCH_SHOW_VIEWERS = booleanPreferencesKey("twitch_show_viewer_count")
        internal val KEY_TWITCH_SHOW_UPTIME = booleanPreferencesKey("twitch_show_uptime")
        /**
         * The access token, refresh token and expiry are excluded from backups and absent from the
         * portable settings map.
         */
        internal val KEY_TWITCH_ACCESS_TOKEN = stringPreferencesKey("twitch_access_token")
        internal val KEY_TWITCH_REFRESH_TOKEN = stringPreferencesKey("twitch_refresh_token")
        /**
         * A Long key, and the only long key here. PORTABLE_SETTING_TYPES has no letter for longs.
         */
        internal val KEY_TWITCH_TOKEN_EXPIRY = longPreferencesKey("twitch_token_expiry_ms")
        /**
         * Stored as a string rather than a number, and typed "s" in portable settings.
         */
        internal val KEY_CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")
        /**
         * Stored as "kick_emote_images" even though the constant has no platform prefix.
         */
        internal val KEY_EMOTE_IMAGES = booleanPreferencesKey("kick_emote_images")
        internal val KEY_CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
        internal val KEY_CHAT_TTS_SKIP_EMOTES = booleanPreferencesKey("chat_tts_skip_emotes")
        internal val KEY_CHAT_TTS_SKIP_BOTS = booleanPreferencesKey("chat_tts_skip_bots")
        internal val KEY_CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")
        /**
         * Stored as "background_chat_while_live", which does not follow the constant's name.
         */
        internal val KEY_BACKGROUND_CHAT_KEEP_ALIVE = booleanPreferencesKey("background_chat_while_live")
        internal val KEY_CHAT_TIMESTAMPS = booleanPreferencesKey("chat_timestamps")
        internal val KEY_CHAT_CASCADE_ANIMATION = booleanPreferencesKey("chat_cascade_animation")
        internal val KEY_CHAT_TTS_VOICE_NAME = stringPreferencesKey("chat_tts_voice_name")
        internal val KEY_CHAT_TTS_RANDOM_VOICE = booleanPreferencesKey("chat_tts_random_voice")
        /**
         * The only string set typed "ss" in portable settings. KEY_KICK_SUBSCRIBER_BADGE_TIERS is
         * also a string set but is excluded from backups.
         */
        internal val KEY_CHAT_TTS_BANNED_WORDS = stringSetPreferencesKey("chat_tts_banned_words")
        internal val KEY_CHAT_TTS_MATCH_ACTION = stringPreferencesKey("chat_tts_match_action")
        internal val KEY_CHAT_TTS_ASTERISK_AS_MATCH = booleanPreferencesKey("chat_tts_asterisk_as_match")

        internal val KEY_CHAT_HIDE_EMOTES = booleanPreferencesKey("chat_hide_emotes")
        internal val KEY_CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        internal val KEY_CHAT_HIDE_BOTS = booleanPreferencesKey("chat_hide_bots")
        internal val KEY_CHAT_HIDE_COMMANDS = booleanPreferencesKey("chat_hide_commands")
        internal val KEY_CHAT_HIDE_DELETED = booleanPreferencesKey("chat_hide_deleted")
        internal val KEY_CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")

        internal val KEY_CHAT_HIDE_EMOJIS = booleanPreferencesKey("chat_hide_emojis")
        internal val KEY_CHAT_TTS_SKIP_EMOJIS = booleanPreferencesKey("chat_tts_skip_emojis")
        internal val KEY_AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check_enabled")
        /**
         * Excluded from backups and portable settings, while KEY_WHATS_NEW_OPT_OUT is portable.
         */
        internal val KEY_WHATS_NEW_LAST_SEEN = intPreferencesKey("whats_new_last_seen_version")

        internal val KEY_WHATS_NEW_OPT_OUT = booleanPreferencesKey("whats_new_opt_out")
        internal val KEY_KICK_SHOW_VIEWERS = booleanPreferencesKey("kick_show_viewer_count")
        internal val KEY_KICK_SHOW_UPTIME = booleanPreferencesKey("kick_show_uptime")
        internal val KEY_KICK_SHOW_FOLLOWERS = booleanPreferencesKey("kick_show_followers")
        /**
         * Portable settings saved under the older name "kick_show_chat_badges" are remapped to
         * this key.
         */
        internal val KEY_CHAT_SHOW_BADGES = booleanPreferencesKey("chat_show_badges")
        internal val KEY_RUMBLE_API_URL = stringPreferencesKey("rumble_api_url")
        internal val KEY_RUMBLE_SHOW_VIEWERS = booleanPreferencesKey("rumble_show_viewer_count")
        internal val KEY_RUMBLE_SHOW_UPTIME = booleanPreferencesKey("rumble_show_uptime")
        internal val KEY_RUMBLE_SHOW_SENTIMENT = booleanPreferencesKey("rumble_show_sentiment")
        internal val KEY_RUMBLE_SHOW_FOLLOWERS = booleanPreferencesKey("rumble_show_followers")
        internal val KEY_RUMBLE_SHOW_SUBSCRIBERS = booleanPreferencesKey("rumble_show_subscribers")
        internal val KEY_RUMBLE_CHAT_ENABLED = booleanPreferencesKey("rumble_chat_enabled")

        internal val KEY_YOUTUBE_API_KEY = stringPreferencesKey("youtube_api_key")
        internal val KEY_YOUTUBE_VIDEO_URL = stringPreferencesKey("youtube_video_url")
        internal val KEY_YOUTUBE_CHANNEL_HANDLE = stringPreferencesKey("youtube_channel_handle")
        internal val KEY_YOUTUBE_CHAT_ENABLED = booleanPreferencesKey("youtube_chat_enabled")
        internal val KEY_YOUTUBE_SHOW_VIEWERS = booleanPreferencesKey("youtube_show_viewer_count")
        internal val KEY_YOUTUBE_SHOW_UPTIME = booleanPreferencesKey("youtube_show_uptime")

        internal val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        internal val KEY_VIDEO_STABILIZATION = booleanPreferencesKey("video_stabilization")
        internal val KEY_SHOW_STATS_INFO_PANEL = booleanPreferencesKey("show_stats_info_panel")
        internal val KEY_SHOW_BATTERY_STATS = booleanPreferencesKey("show_battery_stats")
        internal val KEY_SHOW_NETWORK_STREAM_STATS = booleanPreferencesKey("show_network_stream_stats")
        internal val KEY_USE_FAHRENHEIT_TEMP = booleanPreferencesKey("use_fahrenheit_temp")
        internal val KEY_PRIVACY_TEXT = stringPreferencesKey("privacy_text")
        internal val KEY_SOURCE_TRANSITION = stringPreferencesKey("source_transition")
        internal val KEY_PIP_CORNER = stringPreferencesKey("pip_inset_corner")

        /**
         * An int key, typed "i" in portable settings, unlike the string-typed corner and shape
         * keys beside it.
         */
        internal val KEY_PIP_MAIN_SLOT = intPreferencesKey("pip_main_slot")

        internal val KEY_PIP_SHAPE = stringPreferencesKey("pip_inset_shape")

        internal val KEY_PIP_MARGIN_H = intPreferencesKey("pip_margin_h")
        internal val KEY_PIP_MARGIN_V = intPreferencesKey("pip_margin_v")
        internal val KEY_LUT_PRESET = stringPreferencesKey("lut_preset")
        internal val KEY_LUT_INTENSITY = floatPreferencesKey("lut_intensity")
        internal val KEY_CAMERA_FILTER = stringPreferencesKey("camera_filter")
        internal val KEY_CAMERA_FILTER_INTENSITY = floatPreferencesKey("camera_filter_intensity")

        internal val KEY_FILL_LIGHT_COLOR = intPreferencesKey("fill_light_color")

        internal val KEY_FILL_LIGHT_SIZE = floatPreferencesKey("fill_light_size_fraction")
        internal val KEY_LOOKS_ENABLED = booleanPreferencesKey("looks_enabled")
        /**
         * Excluded from backups and absent from portable settings.
         */
        internal val KEY_LAST_CAMERA_ID = stringPreferencesKey("last_camera_id")

        /**
         * Both custom LUT keys are excluded from backups. KEY_LUT_PRESET and KEY_LUT_INTENSITY are
         * portable.
         */
        internal val KEY_USE_CUSTOM_LUT = booleanPreferencesKey("use_custom_lut")
        internal val KEY_CUSTOM_LUT_REVISION = intPreferencesKey("custom_lut_revision")

        internal val KEY_BORDER_MODE = stringPreferencesKey("border_mode")
        internal val KEY_BORDER_COLOR_A = intPreferencesKey("border_color_a")
        internal val KEY_BORDER_COLOR_B = intPreferencesKey("border_color_b")
        internal val KEY_BORDER_COLOR_C = intPreferencesKey("border_color_c")
        internal val KEY_BORDER_THIRD_COLOR = booleanPreferencesKey("border_third_color")
        internal val KEY_BORDER_DOUBLE = booleanPreferencesKey("border_double")
        internal val KEY_BORDER_THICKNESS = floatPreferencesKey("border_thickness")
        internal val KEY_BORDER_OPACITY = floatPreferencesKey("border_opacity")
        internal val KEY_BORDER_ANIMATE = booleanPreferencesKey("border_animate")
        internal val KEY_BORDER_SPEED = floatPreferencesKey("border_speed")

        internal val KEY_UI_ACCENT_MODE = stringPreferencesKey("ui_accent_mode")
        internal val KEY_UI_ACCENT_COLOR_A = intPreferencesKey("ui_accent_color_a")
        internal val KEY_UI_ACCENT_COLOR_B = intPreferencesKey("ui_accent_color_b")
        internal val KEY_UI_ACCENT_COLOR_C = intPreferencesKey("ui_accent_color_c")
        internal val KEY_UI_ACCENT_THIRD_COLOR = booleanPreferencesKey("ui_accent_third_color")
        internal val KEY_UI_ACCENT_ANIMATE = booleanPreferencesKey("ui_accent_animate")
        internal val KEY_UI_ACCENT_SPEED = floatPreferencesKey("ui_accent_speed")

        internal val KEY_ABR_ENABLED = booleanPreferencesKey("adaptive_bitrate_enabled")
        internal val KEY_ABR_MIN_KBPS = intPreferencesKey("adaptive_bitrate_min_kbps")
        internal val KEY_ABR_MAX_KBPS = intPreferencesKey("adaptive_bitrate_max_kbps")
        /**
         * Holds the web source list as one JSON string, typed "s" in portable settings. Portable
         * settings under the older name "audio_web_sources_json" are remapped to this key.
         */
        internal val KEY_WEB_SOURCES = stringPreferencesKey("web_sources_json")

        // Tokens, caches and device-local state that are never written to a backup.
        internal val BACKUP_EXCLUDED_KEYS = setOf(
            KEY_TWITCH_ACCESS_TOKEN.name,
            KEY_TWITCH_REFRESH_TOKEN.name,
            KEY_TWITCH_TOKEN_EXPIRY.name,
            KEY_KICK_CHATROOM.name,
            KEY_KICK_CHATROOM_CONFIRMED.name,
            KEY_KICK_SUBSCRIBER_BADGE_TIERS.name,
            KEY_WHATS_NEW_LAST_SEEN.name,
            KEY_LAST_CAMERA_ID.name,
            KEY_USE_CUSTOM_LUT.name,
            KEY_CUSTOM_LUT_REVISION.name,
        )

        // Portable setting name to value type: "s" string, "b" boolean, "f" float,
        // "i" int, "ss" string set.
        internal val PORTABLE_SETTING_TYPES: Map<String, String> = mapOf(
            KEY_THEME_MODE.name to "s",
            KEY_KICK_SLUG.name to "s",
            KEY_TWITCH_CHANNEL.name to "s",
            KEY_TWITCH_SHOW_VIEWERS.name to "b",
            KEY_TWITCH_SHOW_UPTIME.name to "b",
            KEY_CHAT_TEXT_SIZE.name to "s",
            KEY_EMOTE_IMAGES.name to "b",
            KEY_CHAT_TTS_ENABLED.name to "b",
            KEY_CHAT_TTS_SKIP_EMOTES.name to "b",
            KEY_CHAT_TTS_SKIP_BOTS.name to "b",
            KEY_CHAT_TTS_ANNOUNCE_SENDER.name to "b",
            KEY_CHAT_HIDE_EMOTES.name to "b",
            KEY_CHAT_THIRD_PARTY_EMOTES.name to "b",
            KEY_CHAT_HIDE_BOTS.name to "b",
            KEY_CHAT_HIDE_COMMANDS.name to "b",
            KEY_CHAT_HIDE_DELETED.name to "b",
            KEY_CHAT_TTS_SKIP_COMMANDS.name to "b",
            KEY_CHAT_HIDE_EMOJIS.name to "b",
            KEY_CHAT_TTS_SKIP_EMOJIS.name to "b",
            KEY_CHAT_TIMESTAMPS.name to "b",
            KEY_CHAT_CASCADE_ANIMATION.name to "b",
            KEY_CHAT_OVERLAY_HEIGHT_FRACTION.name to "f",
            KEY_CHAT_OVERLAY_WIDTH_DP.name to "f",
            KEY_CHAT_TTS_VOICE_NAME.name to "s",
            KEY_CHAT_TTS_RANDOM_VOICE.name to "b",
            KEY_CHAT_TTS_BANNED_WORDS.name to "ss",
            KEY_CHAT_TTS_MATCH_ACTION.name to "s",
            KEY_CHAT_TTS_ASTERISK_AS_MATCH.name to "b",
            KEY_BACKGROUND_CHAT_KEEP_ALIVE.name to "b",
            KEY_AUTO_UPDATE_CHECK.name to "b",
            KEY_WHATS_NEW_OPT_OUT.name to "b",
            KEY_KICK_SHOW_VIEWERS.name to "b",
            KEY_KICK_SHOW_UPTIME.name to "b",
            KEY_KICK_SHOW_FOLLOWERS.name to "b",
            KEY_CHAT_SHOW_BADGES.name to "b",
            KEY_RUMBLE_API_URL.name to "s",
            KEY_RUMBLE_SHOW_VIEWERS.name to "b",
            KEY_RUMBLE_SHOW_UPTIME.name to "b",
            KEY_RUMBLE_SHOW_SENTIMENT.name to "b",
            KEY_RUMBLE_SHOW_FOLLOWERS.name to "b",
            KEY_RUMBLE_SHOW_SUBSCRIBERS.name to "b",
            KEY_RUMBLE_CHAT_ENABLED.name to "b",
            KEY_YOUTUBE_API_KEY.name to "s",
            KEY_YOUTUBE_VIDEO_URL.name to "s",
            KEY_YOUTUBE_CHANNEL_HANDLE.name to "s",
            KEY_YOUTUBE_CHAT_ENABLED.name to "b",
            KEY_YOUTUBE_SHOW_VIEWERS.name to "b",
            KEY_YOUTUBE_SHOW_UPTIME.name to "b",
            KEY_KEEP_SCREEN_ON.name to "b",
            KEY_VIDEO_STABILIZATION.name to "b",
            KEY_SHOW_STATS_INFO_PANEL.name to "b",
            KEY_SHOW_BATTERY_STATS.name to "b",
            KEY_SHOW_NETWORK_STREAM_STATS.name to "b",
            KEY_USE_FAHRENHEIT_TEMP.name to "b",
            KEY_PRIVACY_TEXT.name to "s",
            KEY_SOURCE_TRANSITION.name to "s",
            KEY_PIP_CORNER.name to "s",
            KEY_PIP_MAIN_SLOT.name to "i",
            KEY_PIP_SHAPE.name to "s",
            KEY_PIP_MARGIN_H.name to "i",
            KEY_PIP_MARGIN_V.name to "i",
            KEY_BORDER_MODE.name to "s",
            KEY_BORDER_COLOR_A.name to "i",
            KEY_BORDER_COLOR_B.name to "i",
            KEY_BORDER_COLOR_C.name to "i",
            KEY_BORDER_THIRD_COLOR.name to "b",
            KEY_BORDER_DOUBLE.name to "b",
            KEY_BORDER_THICKNESS.name to "f",
            KEY_BORDER_OPACITY.name to "f",
            KEY_BORDER_ANIMATE.name to "b",
            KEY_BORDER_SPEED.name to "f",
            KEY_UI_ACCENT_MODE.name to "s",
            KEY_UI_ACCENT_COLOR_A.name to "i",
            KEY_UI_ACCENT_COLOR_B.name to "i",
            KEY_UI_ACCENT_COLOR_C.name to "i",
            KEY_UI_ACCENT_THIRD_COLOR.name to "b",
            KEY_UI_ACCENT_ANIMATE.name to "b",
            KEY_UI_ACCENT_SPEED.name to "f",
            KEY_LUT_PRESET.name to "s",
            KEY_LUT_INTENSITY.name to "f",
            KEY_CAMERA_FILTER.name to "s",
            KEY_CAMERA_FILTER_INTENSITY.name to "f",
            KEY_FILL_LIGHT_COLOR.name to "i",
            KEY_FILL_LIGHT_SIZE.name to "f",
            KEY_LOOKS_ENABLED.name to "b",
            KEY_OVERLAY_OPACITY.name to "f",
            KEY_ABR_ENABLED.name to "b",
            KEY_ABR_MIN_KBPS.name to "i",
            KEY_ABR_MAX_KBPS.name to "i",
            KEY_WEB_SOURCES.name to "s",
        )

        // Older portable setting names mapped to their current key names.
        private val LEGACY_PORTABLE_KEY_RENAMES: Map<String, String> = mapOf(
            "audio_web_sources_json" to KEY_WEB_SOURCES.name,
            "kick_show_chat_badges" to KEY_CHAT_SHOW_BADGES.name,
        )

        /**
         * The pref name a backup key maps to under the current schema. Names without a legacy rename
         * resolve to themselves. A legacy name whose current name is also present in [backupKeyNames]
         * is dropped (null), so the value stored under the current name wins.
         */
        internal fun resolvePortableImportKey(rawName: String, backupKeyNames: Set<String>): String? {
            // Names with no legacy rename are returned unchanged whether or not they are portable,
            // so filtering must happen elsewhere.
            val current = LEGACY_PORTABLE_KEY_RENAMES[rawName] ?: return rawName
            // A backup holding both "kick_show_chat_badges" and "chat_show_badges" yields null for
            // the legacy entry, so only the "chat_show_badges" value is applied.
            return current.takeUnless { it in backupKeyNames }
        }

        /** The SharedPreferences file that mirrors a few settings for synchronous reads. */
        const val SYNC_PREFS = "app_settings_sync"

        /**
         * Shares its name with KEY_KEEP_SCREEN_ON but lives in syncPrefs, not the DataStore.
         */
        private const val SYNC_KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val SYNC_KEY_AUTO_START_TOKEN = "auto_start_token"

        // Touches the "app_settings_sync" SharedPreferences so the file is loaded before it is first needed.
        fun warm(context: Context) {
            // Reading any key forces the file to load on the calling thread. The value itself is
            // discarded.
            context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE).getString("theme_mode", null)
        }
    }
}
