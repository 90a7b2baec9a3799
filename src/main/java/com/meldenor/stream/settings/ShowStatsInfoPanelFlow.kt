/*
 * Reads the stats info panel flag from each preferences snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A missing key yields true rather than false.
 */
internal fun Flow<Preferences>.showStatsInfoPanel(): Flow<Boolean> =
    map { it[AppSettingsStore.KEY_SHOW_STATS_INFO_PANEL] ?: true }
