package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.twitch.TwitchTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AppSettingsStore(
    @ApplicationContext private val context: Context,
) : TwitchTokenStore {

    private val dataStore: DataStore<Preferences> = context.appSettingsDataStore

    /**
     * Each flow maps the whole preferences stream, so it re-emits whenever any key changes, even
     * when its own value is the same.
     */
    val showStatsInfoPanel: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_STATS_INFO_PANEL] ?: false
    }

    val showBatteryStats: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_BATTERY_STATS] ?: false
    }

    val showNetworkStreamStats: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_SHOW_NETWORK_STREAM_STATS] ?: false
    }

    val useFahrenheitTemp: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[KEY_USE_FAHRENHEIT_TEMP] ?: false
    }

    val privacyText: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PRIVACY_TEXT] ?: ""
    }

    val pipLayout: Flow<PipLayout> = dataStore.data.map { prefs ->
        PipLayout(
            corner = InsetCorner.fromName(prefs[KEY_PIP_CORNER]),
            mainSlot = (prefs[KEY_PIP_MAIN_SLOT] ?: 0).coerceAtLeast(0),
            shape = InsetShape.fromName(prefs[KEY_PIP_SHAPE]),
            horizontalMarginPx = prefs[KEY_PIP_MARGIN_H] ?: 16,
            verticalMarginPx = prefs[KEY_PIP_MARGIN_V] ?: 16,
        )
    }

    val borderStyle: Flow<BorderStyle> = dataStore.data.map { prefs ->
        BorderStyle.fromName(prefs[KEY_BORDER_STYLE])
    }

    val lutSelection: Flow<LutSelection> = dataStore.data.map { prefs ->
        val preset = LutPreset.fromName(prefs[KEY_LUT_PRESET])
        // Clamped on read as well as on write, so a stored out-of-range value still yields 0..1
        // (1.4 reads as 1.0); a missing key falls back to DEFAULT_INTENSITY.
        val intensity = (prefs[KEY_LUT_INTENSITY] ?: LutSelection.DEFAULT_INTENSITY)
            .coerceIn(0f, 1f)
        LutSelection(
            preset = preset,
            intensity = intensity,
            customPath = customLutFile.takeIf { preset == LutPreset.CUSTOM },
        )
    }

    suspend fun setShowStatsInfoPanel(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_SHOW_STATS_INFO_PANEL] = enabled
        }
    }

    suspend fun setShowBatteryStats(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_SHOW_BATTERY_STATS] = enabled
        }
    }

    suspend fun setShowNetworkStreamStats(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_SHOW_NETWORK_STREAM_STATS] = enabled
        }
    }

    suspend fun setUseFahrenheitTemp(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_USE_FAHRENHEIT_TEMP] = enabled
        }
    }

    suspend fun setPrivacyText(text: String) {
        dataStore.edit { prefs ->
            prefs[KEY_PRIVACY_TEXT] = text
        }
    }

    suspend fun setPipCorner(corner: InsetCorner) {
        // Stored by enum name, so renaming a constant leaves earlier saved strings unmatched when
        // fromName reads them back.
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

    suspend fun setLutPreset(preset: LutPreset) {
        dataStore.edit { prefs ->
            prefs[KEY_LUT_PRESET] = preset.name
        }
    }

    suspend fun setLutIntensity(intensity: Float) {
        dataStore.edit { prefs ->
            prefs[KEY_LUT_INTENSITY] = intensity.coerceIn(0f, 1f)
        }
    }

    /** Location of the custom LUT file: `filesDir/custom_lut.cube`. */
    private val customLutFile: File
        get() = File(context.filesDir, "custom_lut.cube")
}
