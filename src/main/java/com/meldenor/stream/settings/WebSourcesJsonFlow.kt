/*
 * Pulls the web-sources JSON string out of each preferences snapshot, emitting "[]" when the key
 * is absent, for WebSourceListFlow to parse.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WebSourcesJsonFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing filters repeats, so a write to any other key re-emits the same JSON string.
        source.collect { preferences ->
            collector.emit(preferences[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]")
        }
    }
}
