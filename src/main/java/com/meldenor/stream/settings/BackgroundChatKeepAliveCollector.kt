/*
 * Wraps a Boolean collector so that each preferences emission passes on only the background chat
 * keep-alive flag, with false when the key is unset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BackgroundChatKeepAliveCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsStore.KEY_BACKGROUND_CHAT_KEEP_ALIVE] ?: false)
    }
}
