/*
 * Adapts a String collector to accept Preferences, forwarding the stored privacy text for each
 * emission.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrivacyTextFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // When no text is stored, a fixed fallback message is sent instead of null, which keeps
        // the downstream type non-nullable.
        val mapped = prefs[AppSettingsStore.KEY_PRIVACY_TEXT] ?: "Be right back \uD83D\uDE4F"
        downstream.emit(mapped)
    }
}
