package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.twitch.TwitchTokenStore
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

@Singleton
class AppSettingsStore : TwitchTokenStore {

    private val dataStore: DataStore<Preferences>

    // ─── Custom LUT ──────────────────────────────────────────────────────────

    val filterSelection: Flow<FilterSelection>

    /**
     * Only the flag changes; the LUT file is left untouched, so enabling does not guarantee
     * hasCustomLutFile() is true.
     */
    suspend fun setUseCustomLut(enabled: Boolean) {
        dataStore.edit { it[BuiltinKeys.useCustomLut] = enabled }
    }

    suspend fun hasCustomLutFile(): Boolean = withContext(Dispatchers.IO) { getCustomLutFile().exists() }

    // Returns null when the file is missing or cannot be read.
    suspend fun readCustomLutText(): String? = withContext(Dispatchers.IO) {
        // Any read failure becomes null, the same as a missing file, so callers cannot tell the
        // two apart.
        runCatching { getCustomLutFile().takeIf { it.exists() }?.readText() }.getOrNull()
    }

    suspend fun setCustomLut(cubeText: String) {
        withContext(Dispatchers.IO) {
            getCustomLutFile().writeText(cubeText)
        }
        // Runs only after the file write returns; if writeText throws, the flag keeps its old
        // value, so the flag never turns on for a LUT whose text was not written.
        dataStore.edit { it[BuiltinKeys.useCustomLut] = true }
    }

    // ─── Camera Filters ──────────────────────────────────────────────────────

    suspend fun setCameraFilter(filter: CameraFilter) {
        dataStore.edit { it[FlashKeys.cameraFilterId] = filter.id }
    }

    suspend fun setCameraFilterIntensity(intensity: Float) {
        // Values outside 0..1 are clamped before storage: 1.5 is stored as 1.0, and -0.2 as 0.0.
        dataStore.edit { it[FlashKeys.cameraFilterIntensity] = intensity.coerceIn(0f, 1f) }
    }

    // ─── Fill Light ──────────────────────────────────────────────────────────

    val fillLightColorArgb: Flow<Int?>
    suspend fun setFillLightColorArgb(colorArgb: Int) {
        dataStore.edit { it[FlashKeys.fillLightColorArgb] = colorArgb }
    }

    val fillLightSizeFraction: Flow<Float?>
    suspend fun setFillLightSizeFraction(fraction: Float) {
        dataStore.edit { it[FlashKeys.fillLightSizeFraction] = fraction }
    }

    // ─── Looks ───────────────────────────────────────────────────────────────

    val looksEnabled: Flow<Boolean>
    suspend fun setLooksEnabled(enabled: Boolean) {
        dataStore.edit { it[FlashKeys.looksEnabled] = enabled }
    }

    // ─── Last Active Camera ──────────────────────────────────────────────────

    val lastCameraId: Flow<String?>

    suspend fun setLastCameraId(cameraId: String?) {
        // Null removes the key instead of storing a value, so lastCameraId then emits null.
        dataStore.edit { if (cameraId == null) it.remove(Keys.lastCameraId) else it[Keys.lastCameraId] = cameraId }
    }

    // ─── Border ──────────────────────────────────────────────────────────────

    suspend fun setBorderStyle(style: BorderStyle) {
        dataStore.edit { it[FlashKeys.borderStyle] = style.key }
    }

    // ─── UI Accent ───────────────────────────────────────────────────────────

    val uiAccentStyle: Flow<UiAccentStyle>

}
