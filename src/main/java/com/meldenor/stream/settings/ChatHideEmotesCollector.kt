/*
 * Maps each preferences emission to the hide-emotes flag and passes it downstream, with false when
 * the key is absent.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChatHideEmotesCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsStore.KEY_CHAT_HIDE_EMOTES] ?: false)
    }
}
