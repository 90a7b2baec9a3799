/*
 * Adapts a collector of Booleans so it receives preference snapshots and forwards only the
 * keep-screen-on entry.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class KeepScreenOnFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing key yields true.
        collector.emit((value as Preferences)[AppSettingsStore.KEY_KEEP_SCREEN_ON] ?: true)
    }
}
