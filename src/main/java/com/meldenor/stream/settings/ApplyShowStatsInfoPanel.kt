package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/**
 * Stores the flag as given, with no default or validation here.
 */
private fun MutablePreferences.applyShowStatsInfoPanel(show: Boolean) {
    this[AppSettingsStore.KEY_SHOW_STATS_INFO_PANEL] = show
}
