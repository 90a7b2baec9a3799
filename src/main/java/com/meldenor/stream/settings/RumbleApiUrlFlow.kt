/*
 * Maps each DataStore preferences snapshot to the stored KEY_RUMBLE_API_URL string, emitting once
 * per upstream snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RumbleApiUrlFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * An absent key becomes an empty string, so collectors never receive null.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect { prefs -> collector.emit(prefs[AppSettingsStore.KEY_RUMBLE_API_URL] ?: "") }
}
