package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AppSettingsStore(
    private val dataStore: DataStore<Preferences>
) : TwitchTokenStore {

    /**
     * Each flow re-emits whenever any key in the store changes, not just its own, so collectors
     * may see the same value repeated. An absent key maps to the default on read and is never
     * written back.
     */
    val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_EMOTES] ?: false }
    val chatTtsSkipBots: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_SKIP_BOTS] ?: true }
    val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data
        .map { it[CHAT_TTS_ANNOUNCE_SENDER] ?: false }
    val backgroundChatKeepAliveEnabled: Flow<Boolean> = dataStore.data
        .map { it[BACKGROUND_CHAT_KEEPALIVE] ?: true }

    /**
     * The edit is an atomic read-modify-write that suspends until the value is persisted, and the
     * flows then emit the new value.
     */
    suspend fun setChatTtsSkipEmotes(skip: Boolean) {
        dataStore.edit { it[CHAT_TTS_SKIP_EMOTES] = skip }
    }

    suspend fun setChatTtsSkipBots(skip: Boolean) {
        dataStore.edit { it[CHAT_TTS_SKIP_BOTS] = skip }
    }

    suspend fun setChatTtsAnnounceSender(announce: Boolean) {
        dataStore.edit { it[CHAT_TTS_ANNOUNCE_SENDER] = announce }
    }

    suspend fun setBackgroundChatKeepAliveEnabled(enabled: Boolean) {
        dataStore.edit { it[BACKGROUND_CHAT_KEEPALIVE] = enabled }
    }

    val chatHideEmotes: Flow<Boolean> = dataStore.data.map { it[CHAT_HIDE_EMOTES] ?: false }
    suspend fun setChatHideEmotes(hide: Boolean) {
        dataStore.edit { it[CHAT_HIDE_EMOTES] = hide }
    }

    val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data.map { it[CHAT_THIRD_PARTY_EMOTES] ?: true }
    suspend fun setChatThirdPartyEmotes(enabled: Boolean) {
        dataStore.edit { it[CHAT_THIRD_PARTY_EMOTES] = enabled }
    }

    val chatHideBots: Flow<Boolean> = dataStore.data.map { it[CHAT_HIDE_BOTS] ?: false }
    suspend fun setChatHideBots(hide: Boolean) {
        dataStore.edit { it[CHAT_HIDE_BOTS] = hide }
    }

    val chatHideCommands: Flow<Boolean>     = dataStore.data.map { it[CHAT_HIDE_COMMANDS] ?: false }
    /**
     * Deleted messages are hidden and commands skipped for speech until the user turns this off.
     */
    val chatHideDeleted: Flow<Boolean>      = dataStore.data.map { it[CHAT_HIDE_DELETED] ?: true }
    val chatTtsSkipCommands: Flow<Boolean>  = dataStore.data.map { it[CHAT_TTS_SKIP_COMMANDS] ?: true }
    val chatHideEmojis: Flow<Boolean>       = dataStore.data.map { it[CHAT_HIDE_EMOJIS] ?: false }
    val chatTtsSkipEmojis: Flow<Boolean>    = dataStore.data.map { it[CHAT_TTS_SKIP_EMOJIS] ?: false }

    suspend fun setChatHideCommands(hide: Boolean)      { dataStore.edit { it[CHAT_HIDE_COMMANDS] = hide } }
    suspend fun setChatHideDeleted(hide: Boolean)       { dataStore.edit { it[CHAT_HIDE_DELETED] = hide } }
    suspend fun setChatTtsSkipCommands(skip: Boolean)   { dataStore.edit { it[CHAT_TTS_SKIP_COMMANDS] = skip } }
    suspend fun setChatHideEmojis(hide: Boolean)        { dataStore.edit { it[CHAT_HIDE_EMOJIS] = hide } }

    /**
     * The string names are the on-disk keys, so renaming one orphans the value users already saved
     * and the getter falls back to its default.
     */
    companion object {
        private val CHAT_HIDE_DELETED      = booleanPreferencesKey("chat_hide_deleted")
        private val CHAT_HIDE_COMMANDS     = booleanPreferencesKey("chat_hide_commands")
        private val CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")
        private val CHAT_HIDE_EMOJIS       = booleanPreferencesKey("chat_hide_emojis")
        private val CHAT_TTS_SKIP_EMOJIS   = booleanPreferencesKey("chat_tts_skip_emojis")
        private val CHAT_HIDE_EMOTES      = booleanPreferencesKey("chat_hide_emotes")
        private val CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        private val CHAT_TTS_SKIP_EMOTES  = booleanPreferencesKey("chat_tts_skip_emotes")
        private val CHAT_HIDE_BOTS        = booleanPreferencesKey("chat_hide_bots")
        private val CHAT_TTS_SKIP_BOTS    = booleanPreferencesKey("chat_tts_skip_bots")
        private val CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")
        private val BACKGROUND_CHAT_KEEPALIVE = booleanPreferencesKey("background_chat_keepalive")
    }
}
