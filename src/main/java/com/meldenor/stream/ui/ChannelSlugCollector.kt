package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatPlatform
import kotlinx.coroutines.flow.FlowCollector
import java.util.Locale

// Retargets the view model when the normalized slug changes: status goes back to
// Unknown, the journal is told about the new target, and connection and status
// polling are reconciled.
internal class ChannelSlugCollector(private val model: KickChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Trimming and lowercasing with the root locale makes " MyChan " and "mychan" equal, so
        // spacing or case changes don't retarget.
        val slug = value.trim().lowercase(Locale.ROOT)
        if (slug == model.currentSlug) return
        model.currentSlug = slug
        // The status is reset before either reconcile runs, so neither sees the previous channel's
        // status.
        model._channelStatus.value = ChannelStatus.Unknown
        // Retarget the journal to the new slug.
        model.chatMessageJournal.reportTarget(ChatPlatform.KICK, slug)
        model.reconcile()
        model.reconcileStatusPoll()
    }
}
