package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.doubleKey
import androidx.datastore.preferences.core.floatKey
import androidx.datastore.preferences.core.intKey
import androidx.datastore.preferences.core.longKey
import androidx.datastore.preferences.core.stringKey
import androidx.datastore.preferences.core.stringSetKey
import com.meldenor.stream.twitch.TwitchTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * App settings store backed by DataStore preferences; also serves as the [TwitchTokenStore].
 * Portable settings are encoded as small JSON entries ({"t": type code, "v": value}) for backup and import.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : TwitchTokenStore {
    companion object {
        // Touches the "app_settings_sync" SharedPreferences so the file is loaded before it is first needed.
        fun warm(context: Context) {
            // Reading any key forces the file to load on the calling thread. The value itself is
            // discarded.
            context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE).getString("theme_mode", null)
        }

        /** Keys that are never backed up or exported. */
        val BACKUP_EXCLUDED_KEYS = setOf(
            "playback_profiles_v1",
            "stats_profiles_v1",
            "auth_profiles_v1",

            "post_update_notes_seen_versions",
            "notif_perm_asked",
            "dnd_asked",

            "player_chat_text_size", "player_chat_font", "player_chat_appearance",
            "player_start_muted", "player_show_chat", "controls_above_video", "split_80_20",
            "pip_align", "hide_controls",

            "vod_backup_export_cursor",

            "player_max_height",
            "player_resolution_label", "player_resolution_auto",

            "player_use_cellular_limit",
            "ssplayer_enabled", "ssplayer_stale", "ssplayer_fetched_at",
        )

        /** Portable pref name -> stored type code ("b", "i", "l", "f", "d", "s", "ss"). */
        val PORTABLE_SETTING_TYPES: Map<String, String> =
            (SETTINGS_BACKUP_ALLOWLIST.keys - BACKUP_EXCLUDED_KEYS).associateWith { key ->
                when (SETTINGS_BACKUP_ALLOWLIST.getValue(key)) {
                    is Boolean -> "b"
                    is Int -> "i"
                    is Long -> "l"
                    is Float -> "f"
                    is Double -> "d"
                    is String -> "s"
                    is Set<*> -> "ss"
                    else -> ""
                }
            }

        /** Legacy pref name -> current pref name. Imports still accept the legacy names ([resolvePortableImportKey]). */
        val LEGACY_PORTABLE_KEY_RENAMES = mapOf(
            "player_show_cover" to "show_stream_cover",
            "card_volume_bar" to "stream_card_volume_bar",
            "volume_observe_command" to "observe_external_volume",
            "wearosvi_playing_emotes" to "watch_playing_emotes",
            "wearosvi_mic_command" to "watch_mic_command",
            "wearosvi_mic_id" to "watch_mic_id",
            "wearosvi_mic_adapter" to "watch_mic_adapter",
            "autovi_playing_emotes" to "auto_playing_emotes",
            "autovi_mic_command" to "auto_mic_command",
            "autovi_mic_id" to "auto_mic_id",
            "autovi_mic_adapter" to "auto_mic_adapter",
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
            // A backup holding both "player_show_cover" and "show_stream_cover" yields null for
            // the legacy entry, so only the "show_stream_cover" value is applied.
            return current.takeUnless { it in backupKeyNames }
        }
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

    private fun MutablePreferences.applyPrefValue(name: String, entry: JSONObject) {
        // A missing or unknown type code falls through every branch, so the entry is skipped and
        // any stored value is kept.
        when (entry.optString("t")) {
            "b" -> this[booleanKey(name)] = entry.optBoolean("v")
            "i" -> this[intKey(name)] = entry.optInt("v")
            "l" -> this[longKey(name)] = entry.optLong("v")
            "f" -> this[floatKey(name)] = entry.optDouble("v").toFloat()
            "d" -> this[doubleKey(name)] = entry.optDouble("v")
            "s" -> this[stringKey(name)] = entry.optString("v")
            "ss" -> {
                // A missing or non-array "v" leaves the existing set untouched rather than
                // clearing it.
                val arr = entry.optJSONArray("v") ?: return
                // Converting to a set drops duplicates and array order.
                this[stringSetKey(name)] = List(arr.length()) { arr.optString(it) }.toSet()
            }
        }
    }

    /**
     * The type codes must match encodePrefValue, applyPrefValue and PORTABLE_SETTING_TYPES. An
     * unknown code yields null.
     */
    private fun prefKeyFor(name: String, type: String): Preferences.Key<*>? = when (type) {
        "b" -> booleanKey(name)
        "i" -> intKey(name)
        "l" -> longKey(name)
        "f" -> floatKey(name)
        "d" -> doubleKey(name)
        "s" -> stringKey(name)
        "ss" -> stringSetKey(name)
        else -> null
    }

    // Raw, nullable snapshots of the grouped border, UI accent and PiP prefs.
    private data class BorderPrefsRaw(val mode: String?, val colorA: Int?, val colorB: Int?, val colorC: Int?, val thirdColor: Boolean?, val double: Boolean?, val thickness: Float?, val opacity: Float?, val animate: Boolean?, val speed: Float?)
    private data class UiAccentPrefsRaw(val mode: String?, val colorA: Int?, val colorB: Int?, val colorC: Int?, val thirdColor: Boolean?, val animate: Boolean?, val speed: Float?)
    private data class PipPrefsRaw(val corner: String?, val mainSlot: Int?, val shape: String?, val marginH: Int?, val marginV: Int?)

}
