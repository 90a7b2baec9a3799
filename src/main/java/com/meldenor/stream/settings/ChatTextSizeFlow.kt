/*
 * Adapts a stream of preference snapshots into a stream of chat text sizes: each call to collect
 * subscribes to the source again and passes every snapshot through a ChatTextSizeFlowCollector,
 * which decodes it and forwards the result.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import com.meldenor.stream.core.chat.ChatTextSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatTextSizeFlow(
    private val source: Flow<Preferences>,
    private val store: AppSettingsStore,
) : Flow<ChatTextSize> {
    override suspend fun collect(collector: FlowCollector<ChatTextSize>) {
        source.collect(ChatTextSizeFlowCollector(collector, store))
    }
}
