package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodec
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

internal val Context.streamSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "stream_settings")

/**
 * The stream profiles (destination, stream key, codec, resolution, bitrates) and which one is
 * selected. The list is kept as one JSON string, so every edit rewrites it in one transaction.
 */
@Singleton
class StreamSettingsStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.streamSettingsDataStore

    val profiles: Flow<List<StreamProfile>> = dataStore.data.map { decodeStreamProfiles(it[KEY_PROFILES]) }

    /** The stored selection; it may name a profile that was since removed. */
    val selectedProfileId: Flow<String?> = dataStore.data.map { it[KEY_SELECTED_PROFILE] }

    /** The selected profile's settings, else the first profile's, else the defaults. */
    val activeSettings: Flow<StreamSettings> = dataStore.data.map { prefs ->
        val list = decodeStreamProfiles(prefs[KEY_PROFILES])
        (list.find { it.id == prefs[KEY_SELECTED_PROFILE] } ?: list.firstOrNull())?.settings ?: StreamSettings()
    }

    /** Appends a profile under a new id and returns it. */
    suspend fun addProfile(name: String, settings: StreamSettings): StreamProfile {
        val profile = StreamProfile(UUID.randomUUID().toString(), name.trim(), settings)
        dataStore.edit { prefs ->
            prefs[KEY_PROFILES] = encodeStreamProfiles(decodeStreamProfiles(prefs[KEY_PROFILES]) + profile)
        }
        return profile
    }

    /** Replaces the profile with [profile]'s id; an unknown id changes nothing. */
    suspend fun updateProfile(profile: StreamProfile) {
        dataStore.edit { prefs ->
            val list = decodeStreamProfiles(prefs[KEY_PROFILES])
            if (list.none { it.id == profile.id }) return@edit
            prefs[KEY_PROFILES] = encodeStreamProfiles(list.map { if (it.id == profile.id) profile else it })
        }
    }

    /** Removes a profile; removing the selected one clears the selection, so the first profile applies. */
    suspend fun removeProfile(id: String) {
        dataStore.edit { prefs ->
            prefs[KEY_PROFILES] = encodeStreamProfiles(decodeStreamProfiles(prefs[KEY_PROFILES]).filterNot { it.id == id })
            if (prefs[KEY_SELECTED_PROFILE] == id) prefs.remove(KEY_SELECTED_PROFILE)
        }
    }

    suspend fun selectProfile(id: String) {
        dataStore.edit { it[KEY_SELECTED_PROFILE] = id }
    }

    /** The profiles, stream keys included, and the selection, for a backup. */
    suspend fun exportProfiles(): JSONObject {
        val prefs = dataStore.data.first()
        return JSONObject()
            .put("profiles", JSONArray(prefs[KEY_PROFILES] ?: "[]"))
            .put("selected", prefs[KEY_SELECTED_PROFILE] ?: JSONObject.NULL)
    }

    /** Replaces the profiles and the selection with an exported set; returns how many profiles it holds. */
    suspend fun importProfiles(obj: JSONObject): Int {
        val list = decodeStreamProfiles(obj.optJSONArray("profiles")?.toString())
        val selected = obj.optString("selected").takeIf { id -> list.any { it.id == id } }
        dataStore.edit { prefs ->
            prefs[KEY_PROFILES] = encodeStreamProfiles(list)
            if (selected != null) prefs[KEY_SELECTED_PROFILE] = selected else prefs.remove(KEY_SELECTED_PROFILE)
        }
        return list.size
    }

    private companion object {
        val KEY_PROFILES = stringPreferencesKey("stream_profiles_json")
        val KEY_SELECTED_PROFILE = stringPreferencesKey("selected_stream_profile_id")
    }
}

internal fun encodeStreamProfiles(list: List<StreamProfile>): String = JSONArray().apply {
    for (p in list) {
        val s = p.settings
        put(
            JSONObject()
                .put("id", p.id)
                .put("name", p.name)
                .put("url", s.url)
                .put("streamKey", s.streamKey)
                .put("bonding", s.bonding)
                .put("codec", s.codec.name)
                .put("width", s.width)
                .put("height", s.height)
                .put("fps", s.fps)
                .put("videoBitrateKbps", s.videoBitrateKbps)
                .put("audioBitrateKbps", s.audioBitrateKbps),
        )
    }
}.toString()

/** Malformed JSON reads as no profiles; a missing field takes the [StreamSettings] default. */
internal fun decodeStreamProfiles(json: String?): List<StreamProfile> = runCatching {
    val arr = JSONArray(json ?: "[]")
    val d = StreamSettings()
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        StreamProfile(
            id = o.getString("id"),
            name = o.optString("name"),
            settings = StreamSettings(
                url = o.optString("url", d.url),
                streamKey = o.optString("streamKey", d.streamKey),
                bonding = o.optBoolean("bonding", d.bonding),
                codec = VideoCodec.entries.firstOrNull { it.name == o.optString("codec") } ?: d.codec,
                width = o.optInt("width", d.width),
                height = o.optInt("height", d.height),
                fps = o.optInt("fps", d.fps),
                videoBitrateKbps = o.optInt("videoBitrateKbps", d.videoBitrateKbps),
                audioBitrateKbps = o.optInt("audioBitrateKbps", d.audioBitrateKbps),
            ),
        )
    }.distinctBy { it.id }
}.getOrDefault(emptyList())
