/*
 * Adapts a Boolean collector to accept Preferences, taking the Fahrenheit temperature flag from
 * each value.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UseFahrenheitTempFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // An absent key yields false, so the flag stays off until the key is written as true.
        val mapped = prefs[AppSettingsStore.KEY_USE_FAHRENHEIT_TEMP] ?: false
        downstream.emit(mapped)
    }
}
