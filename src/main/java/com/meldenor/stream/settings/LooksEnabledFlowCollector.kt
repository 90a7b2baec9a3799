/*
 * Emits the looks-enabled flag for each snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LooksEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value[AppSettingsStore.KEY_LOOKS_ENABLED]
        // An absent key counts as enabled, so true is emitted until false is stored.
        collector.emit(it ?: true)
    }
}
