/*
 * Turns each preference snapshot into exactly one ChatTextSize for the downstream collector, so
 * every settings change produces a fresh value.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import com.meldenor.stream.core.chat.ChatTextSize
import kotlinx.coroutines.flow.FlowCollector

internal class ChatTextSizeFlowCollector(
    private val collector: FlowCollector<ChatTextSize>,
    private val store: AppSettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[AppSettingsStore.KEY_CHAT_TEXT_SIZE]
        // Missing or unknown stored names fall back to MEDIUM.
        val size = if (stored != null) {
            // valueOf matches the exact enum name and throws for anything else. runCatching turns
            // that throw into null, so a bad stored name yields MEDIUM instead of ending the flow.
            runCatching { ChatTextSize.valueOf(stored) }.getOrNull() ?: ChatTextSize.MEDIUM
        } else {
            ChatTextSize.MEDIUM
        }
        collector.emit(size)
    }
}
