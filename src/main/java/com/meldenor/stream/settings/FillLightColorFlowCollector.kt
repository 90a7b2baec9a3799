/*
 * Maps each Preferences snapshot to the stored fill-light color, emitting a fixed default when the
 * key is absent.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FillLightColorFlowCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p = value as Preferences
            downstream.emit(p[AppSettingsStore.KEY_FILL_LIGHT_COLOR] ?: 0xFFFFFFFF.toInt())
    }
}
