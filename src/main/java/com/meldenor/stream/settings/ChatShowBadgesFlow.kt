/*
 * Maps each DataStore preferences snapshot to the KEY_CHAT_SHOW_BADGES flag, emitting once per
 * upstream snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatShowBadgesFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * An absent key yields true, and any preference change re-emits even if this flag is
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect { prefs -> collector.emit(prefs[AppSettingsStore.KEY_CHAT_SHOW_BADGES] ?: true) }
}
