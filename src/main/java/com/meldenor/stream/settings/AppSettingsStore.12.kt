package com.meldenor.stream.settings

import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

@Singleton
class AppSettingsStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val syncPrefs: SharedPreferences,
) : TwitchTokenStore {

    companion object {
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        private val KEY_ABR_ENABLED = booleanPreferencesKey("adaptive_bitrate_enabled")
        /**
         * Allow-list for export and import; the type string selects how each entry is decoded, so
         * it must match the key's preference type.
         */
        private val PORTABLE_SETTING_TYPES = mapOf(
            KEY_THEME_MODE.name to "string",
            KEY_KEEP_SCREEN_ON.name to "boolean",
            booleanPreferencesKey("adaptive_bitrate_enabled").name to "boolean",
            intPreferencesKey("adaptive_bitrate_min_kbps").name to "int",
            intPreferencesKey("adaptive_bitrate_max_kbps").name to "int",
            intPreferencesKey("resolution_width").name to "int",
            intPreferencesKey("resolution_height").name to "int",
            intPreferencesKey("fps").name to "int",
            intPreferencesKey("bitrate").name to "int",
            intPreferencesKey("keyframe_interval_seconds").name to "int",
            booleanPreferencesKey("show_network_quality_guidance").name to "boolean",
            stringPreferencesKey(STREAM_ENCODER_QUALITY_KEY).name to "string",
            stringPreferencesKey(STREAM_ORIENTATION_MODE_KEY).name to "string",
            stringPreferencesKey("source_transition_type").name to "string",
            intPreferencesKey("source_transition_duration_ms").name to "int",
            stringPreferencesKey("destination_mode").name to "string",
            intPreferencesKey("primary_overlay").name to "int",
            intPreferencesKey("primary_x_percent").name to "int",
            intPreferencesKey("primary_y_percent").name to "int",
            intPreferencesKey("primary_scale_percent").name to "int",
            intPreferencesKey("primary_opacity_percent").name to "int",
            intPreferencesKey("secondary_x_percent").name to "int",
            intPreferencesKey("secondary_y_percent").name to "int",
            intPreferencesKey("secondary_scale_percent").name to "int",
            intPreferencesKey("secondary_opacity_percent").name to "int",
            booleanPreferencesKey("secondary_overlay_visible").name to "boolean",
            booleanPreferencesKey("split_divider_visible").name to "boolean",
            intPreferencesKey("split_primary_width_percent").name to "int",
            intPreferencesKey("split_primary_height_percent").name to "int",
            stringPreferencesKey("source_layout_overrides").name to "string",
            booleanPreferencesKey(PIP_ALLOWED_KEY).name to "boolean",
            booleanPreferencesKey("inactivity_pause_enabled").name to "boolean",
            intPreferencesKey("inactivity_pause_minutes").name to "int",
            intPreferencesKey("debug_preview_secondary_x_px").name to "int",
            intPreferencesKey("debug_preview_secondary_y_px").name to "int",
            intPreferencesKey("debug_preview_secondary_width_px").name to "int",
            intPreferencesKey("debug_preview_secondary_height_px").name to "int",
        )
        private val KEY_WEB_SOURCES = stringPreferencesKey(WEB_SOURCES_STORE_KEY)
    }

    suspend fun setUiAccentStyle(style: UiAccentStyle) {
        dataStore.edit { it[KEY_UI_ACCENT_STYLE] = style.name }
    }

    val sourceTransition: Flow<TransitionSetting> = dataStore.data.map {
        TransitionSetting(
            type = it[KEY_SOURCE_TRANSITION_TYPE] ?: "CUT",
            durationMs = (it[KEY_SOURCE_TRANSITION_DURATION_MS] ?: 0).coerceIn(0, 5000)
        )
    }

    suspend fun setSourceTransition(setting: TransitionSetting) {
        dataStore.edit {
            it[KEY_SOURCE_TRANSITION_TYPE] = setting.type
            it[KEY_SOURCE_TRANSITION_DURATION_MS] = setting.durationMs.coerceIn(0, 5000)
        }
    }

    /**
     * Defaults to true, the same default as the synchronous mirror read.
     */
    val adaptiveBitrateEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_ABR_ENABLED] ?: true }
    val adaptiveMinKbps: Flow<Int> = dataStore.data.map {
        it[KEY_ABR_MIN_KBPS] ?: AdaptiveBitratePrefs.DEFAULT_MIN_BITRATE_KBPS
    }
    val adaptiveMaxKbps: Flow<Int> = dataStore.data.map {
        it[KEY_ABR_MAX_KBPS] ?: AdaptiveBitratePrefs.DEFAULT_MAX_BITRATE_KBPS
    }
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

    val webSources: Flow<List<WebSource>> =
        dataStore.data.map { decodeWebSourcesJson(it[KEY_WEB_SOURCES]) }

    /** Inserts or replaces a web source by id, preserving the saved list order when it already exists. */
    suspend fun upsertWebSource(source: WebSource) {
        // Sanitized before the transaction, so the stored copy is always the sanitized one.
        val cleanSource = WebSourceCodec.sanitize(source)
        dataStore.edit { prefs ->
            val current = decodeWebSourcesJson(prefs[KEY_WEB_SOURCES]).toMutableList()
            // Only the first entry with this id is replaced; no match appends at the end.
            val index = current.indexOfFirst { it.id == cleanSource.id }
            if (index >= 0) current[index] = cleanSource else current.add(cleanSource)
            prefs[KEY_WEB_SOURCES] = encodeWebSourcesJson(current)
        }
    }

    /**
     * Transactional read-modify-write for a single web source.
     * No-ops when [id] is no longer in the saved list.
     */
    suspend fun updateWebSource(id: String, patch: (WebSource) -> WebSource) {
        dataStore.edit { prefs ->
            val current = decodeWebSourcesJson(prefs[KEY_WEB_SOURCES]).toMutableList()
            val index = current.indexOfFirst { it.id == id }
            // Leaving the block without writing keeps the stored list unchanged.
            if (index < 0) return@edit
            current[index] = patch(current[index])
            prefs[KEY_WEB_SOURCES] = encodeWebSourcesJson(current)
        }
    }

    /** Removes the source plus any layout override pinned to it. */
    suspend fun removeWebSource(id: String) {
        dataStore.edit { prefs ->
            val remaining = decodeWebSourcesJson(prefs[KEY_WEB_SOURCES]).filterNot { it.id == id }
            prefs[KEY_WEB_SOURCES] = encodeWebSourcesJson(remaining)
            // Updated in the same edit as the list, so no override is left pinned to a removed
            // source.
            prefs[KEY_SOURCE_LAYOUT_OVERRIDES] = SourceLayoutOverridePolicy.removeSource(
                current = prefs[KEY_SOURCE_LAYOUT_OVERRIDES],
                sourceId = id,
            )
        }
    }

    suspend fun setWebSourceEnabled(id: String, enabled: Boolean) {
        dataStore.edit { prefs ->
            val current = decodeWebSourcesJson(prefs[KEY_WEB_SOURCES]).toMutableList()
            val index = current.indexOfFirst { it.id == id }
            if (index < 0) return@edit
            current[index] = current[index].copy(enabled = enabled)
            prefs[KEY_WEB_SOURCES] = encodeWebSourcesJson(current)
        }
    }

    /**
     * Exports the settings listed in [PORTABLE_SETTING_TYPES] to a JSONObject, one encoded entry
     * per key, so [importPortableSettings] can restore them.
     */
    suspend fun exportPortableSettings(): JSONObject {
        val preferences = dataStore.data.first()
        val exported = JSONObject()
        // Only keys with a stored value are exported; a setting still on its default is left out,
        // so importing elsewhere keeps that device's value.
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
        val committed = dataStore.edit { prefs ->
            for ((name, type) in PORTABLE_SETTING_TYPES) {
                // Names missing from obj, or not holding an object, are skipped and keep their
                // stored value.
                val encoded = obj.optJSONObject(name) ?: continue
                decodePrefValue(prefs, name, type, encoded)
            }
        }
        // The mirror is filled from the snapshot returned by the commit, so a key the import left
        // unset resets its mirror to the same default the flows use.
        syncPrefs.edit()
            .putString("theme_mode", committed[KEY_THEME_MODE] ?: "SYSTEM")
            .putBoolean("keep_screen_on", committed[KEY_KEEP_SCREEN_ON] ?: true)
            .putBoolean("adaptive_bitrate_enabled", committed[KEY_ABR_ENABLED] ?: true)
            .apply()
    }
}
