/*
 * Returns a DataStore edit that writes the show-battery-stats flag exactly as given.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun showBatteryStatsEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_SHOW_BATTERY_STATS] = enabled
}
