/*
 * Returns a DataStore edit that writes the show-network-stream-stats flag exactly as given.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun showNetworkStreamStatsEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_SHOW_NETWORK_STREAM_STATS] = enabled
}
