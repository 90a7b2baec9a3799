/*
 * Reads the battery stats flag from each preferences snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * An unset key yields true.
 */
internal fun Flow<Preferences>.showBatteryStats(): Flow<Boolean> =
    map { it[AppSettingsStore.KEY_SHOW_BATTERY_STATS] ?: true }
