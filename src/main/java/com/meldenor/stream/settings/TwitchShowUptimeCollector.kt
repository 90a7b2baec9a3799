/*
 * Extracts the Twitch show-uptime flag from each preference snapshot and emits it downstream,
 * defaulting to true when unset.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TwitchShowUptimeCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[AppSettingsStore.KEY_TWITCH_SHOW_UPTIME] ?: true)
    }
}
