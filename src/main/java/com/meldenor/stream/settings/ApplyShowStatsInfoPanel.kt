/*
 * Stores whether the stats info panel is shown as a boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyShowStatsInfoPanel(show: Boolean) {
    this[AppSettingsStore.KEY_SHOW_STATS_INFO_PANEL] = show
}
