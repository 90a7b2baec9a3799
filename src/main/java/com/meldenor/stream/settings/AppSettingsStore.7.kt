package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings store: exposes each option as a [Flow] and writes it into the
 * preferences [DataStore] through a suspend setter.
 */
@Singleton
class AppSettingsStore(
    private val dataStore: DataStore<Preferences>
) : TwitchTokenStore {

    /**
     * Whether emojis are left out of chat text-to-speech. Default false.
     * Only affects speech, not on-screen chat rendering.
     */
    val chatTtsSkipEmojis: Flow<Boolean> = dataStore.data.map {
      // The default is applied on read, never written, so changing it also changes behavior for
      // users who never touched the setting.
      it[Keys.CHAT_TTS_SKIP_EMOJIS] ?: false
    }

    suspend fun setChatTtsSkipEmojis(skip: Boolean) {
      dataStore.edit { it[Keys.CHAT_TTS_SKIP_EMOJIS] = skip }
    }

    /**
     * Whether newly-arrived chat rows animate in. Default true (on).
     */
    val chatCascadeAnimation: Flow<Boolean> = dataStore.data.map {
      it[Keys.CHAT_CASCADE_ANIMATION] ?: true
    }

    suspend fun setChatCascadeAnimation(enabled: Boolean) {
      dataStore.edit { it[Keys.CHAT_CASCADE_ANIMATION] = enabled }
    }

    /**
     * Whether each chat row shows the time its message arrived. Default false.
     */
    val chatTimestamps: Flow<Boolean> = dataStore.data.map {
      it[Keys.CHAT_TIMESTAMPS] ?: false
    }

    suspend fun setChatTimestamps(enabled: Boolean) {
      dataStore.edit { it[Keys.CHAT_TIMESTAMPS] = enabled }
    }

    /**
     * The installed TTS voice name to speak chat with, or null for the
     * engine's current default voice.
     */
    val chatTtsVoiceName: Flow<String?> = dataStore.data.map {
      // There is no fallback here; an absent key is the null that selects the engine default.
      it[Keys.CHAT_TTS_VOICE_NAME]
    }

    suspend fun setChatTtsVoiceName(name: String?) {
      // Null removes the key rather than storing a value, so the read side sees an absent key and
      // emits null.
      dataStore.edit { if (name == null) it.remove(Keys.CHAT_TTS_VOICE_NAME) else it[Keys.CHAT_TTS_VOICE_NAME] = name }
    }

    /**
     * Default true: each spoken message gets a randomly picked voice. When
     * false, speech uses the single [chatTtsVoiceName] selection.
     */
    val chatTtsRandomVoice: Flow<Boolean> = dataStore.data.map {
      it[Keys.CHAT_TTS_RANDOM_VOICE] ?: true
    }

    suspend fun setChatTtsRandomVoice(random: Boolean) {
      dataStore.edit { it[Keys.CHAT_TTS_RANDOM_VOICE] = random }
    }

    /**
     * Words/phrases checked against chat messages before they are spoken
     * aloud. See [chatTtsMatchAction] for what happens to a matching message.
     */
    val chatTtsBannedWords: Flow<Set<String>> = dataStore.data.map {
      it[Keys.CHAT_TTS_BANNED_WORDS] ?: emptySet()
    }

    suspend fun setChatTtsBannedWords(words: Set<String>) {
      dataStore.edit {
        // An empty set removes the key; the reader maps an absent key to emptySet(), so both paths
        // look the same to collectors.
        if (words.isEmpty()) it.remove(Keys.CHAT_TTS_BANNED_WORDS) else it[Keys.CHAT_TTS_BANNED_WORDS] = words
      }
    }

    /**
     * What happens to a message containing one of [chatTtsBannedWords].
     * Default [TtsMatchAction.FILTER]; an unknown stored name also falls back to it.
     */
    val chatTtsMatchAction: Flow<TtsMatchAction> = dataStore.data.map {
      // Enum.valueOf throws on a name with no matching constant, so runCatching turns a stale or
      // renamed stored name into null, and the elvis gives FILTER.
      it[Keys.CHAT_TTS_MATCH_ACTION]?.let { name -> runCatching { TtsMatchAction.valueOf(name) }.getOrNull() }
        ?: TtsMatchAction.FILTER
    }

    suspend fun setChatTtsMatchAction(action: TtsMatchAction) {
      // The constant's name is persisted, so renaming a TtsMatchAction constant makes saved
      // choices read back as FILTER.
      dataStore.edit { it[Keys.CHAT_TTS_MATCH_ACTION] = action.name }
    }

    /**
     * Default true: a `*` in a message is treated as an asterisk-censored
     * word, so the message counts as a match for [chatTtsMatchAction].
     */
    val chatTtsAsteriskAsMatch: Flow<Boolean> = dataStore.data.map {
      it[Keys.CHAT_TTS_ASTERISK_AS_MATCH] ?: true
    }

    suspend fun setChatTtsAsteriskAsMatch(enabled: Boolean) {
      dataStore.edit { it[Keys.CHAT_TTS_ASTERISK_AS_MATCH] = enabled }
    }

    /**
     * Whether the automatic check for updates is enabled. Default true.
     */
    val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data.map {
      it[Keys.AUTO_UPDATE_CHECK_ENABLED] ?: true
    }

    suspend fun setAutoUpdateCheckEnabled(enabled: Boolean) {
      dataStore.edit { it[Keys.AUTO_UPDATE_CHECK_ENABLED] = enabled }
    }

    /**
     * The version code at which the "What's new" sheet was last dismissed,
     * or 0 if it never was.
     */
    val whatsNewLastSeenVersion: Flow<Int> = dataStore.data.map {
      // An absent key reads as 0, which is below any real version code, so a user who never
      // dismissed the sheet compares as having seen nothing.
      it[Keys.WHATS_NEW_LAST_SEEN_VERSION] ?: 0
    }

    suspend fun setWhatsNewLastSeenVersion(versionCode: Int) {
      dataStore.edit { it[Keys.WHATS_NEW_LAST_SEEN_VERSION] = versionCode }
    }

    /**
     * Opt out of "What's new" sheets after the first launch. Default false.
     */
    val whatsNewOptOut: Flow<Boolean> = dataStore.data.map {
      it[Keys.WHATS_NEW_OPT_OUT] ?: false
    }

    suspend fun setWhatsNewOptOut(optOut: Boolean) {
      dataStore.edit { it[Keys.WHATS_NEW_OPT_OUT] = optOut }
    }

    /**
     * Show a Kick channel's viewer count on the player overlay. Default true.
     */
    val kickShowViewerCount: Flow<Boolean> = dataStore.data.map {
      it[Keys.KICK_SHOW_VIEWER_COUNT] ?: true
    }

    /**
     * Show how long a Kick channel has been live on the player overlay.
     * Default true.
     */
    val kickShowUptime: Flow<Boolean> = dataStore.data.map {
      it[Keys.KICK_SHOW_UPTIME] ?: true
    }

    /**
     * Show a Kick channel's follower count on the player overlay.
     * Default false.
     */
    val kickShowFollowers: Flow<Boolean> = dataStore.data.map {
      it[Keys.KICK_SHOW_FOLLOWERS] ?: false
    }

}
