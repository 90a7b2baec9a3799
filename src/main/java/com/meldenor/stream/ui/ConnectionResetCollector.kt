package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatPlatform
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionResetCollector(
    private val model: RumbleStatusViewModel
) : FlowCollector<Boolean> {
    /**
     * Only false triggers a reset; emitting true changes nothing here, so repeated switch-ons are
     * harmless.
     */
    override suspend fun emit(value: Boolean) {
        // When switched off, drop the Rumble feed, its journal entries and the
        // seen gifts, and wait for history again on the next start.
        if (!value) {
            model._messages.value = emptyList()
            model.chatMessageJournal.clear(ChatPlatform.RUMBLE)
            model.seenGiftIds = linkedSetOf()
            model.historyPending = true
        }
    }
}
