package com.meldenor.stream.ui

import android.util.Log
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.applyChatRemoval
import com.meldenor.stream.core.chatclient.ChatConnectionEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Single dispatcher for the KICK chat connection's [ChatConnectionEvent] stream. Events from a
 * stale connection generation are dropped.
 *
 * - [ChatConnectionEvent.Status] -> drive the connect lamp ([KickChatViewModel.connectStatus]).
 * - [ChatConnectionEvent.Line] / [ChatConnectionEvent.Lines] -> append to the KICK buffer.
 * - [ChatConnectionEvent.Subscribed] -> launch the history backfill on [scope], off this collector,
 *   so live lines keep appending while it runs. [CancellationException] is re-thrown so the
 *   launched job can still be cancelled cleanly; any other failure is only logged.
 * - [ChatConnectionEvent.Removed] -> mark the targeted rows deleted in place, apply the marker to
 *   the chat message journal and remember it in the pending-removal queue (bounded at 64 — overflow
 *   drops the eldest).
 */
internal class ChatEventCollector(
    private val model: KickChatViewModel,
    private val gen: Int,
    private val target: String,
    private val scope: CoroutineScope,
) : FlowCollector<ChatConnectionEvent> {

    override suspend fun emit(event: ChatConnectionEvent) {
        // Checked on every event, so a collector left over from an older connection drops
        // everything, including a Subscribed that would otherwise start a second backfill.
        if (!model.isCurrentGeneration(gen)) return
        when (event) {
            is ChatConnectionEvent.Status -> model.connectStatus.value = event.status
            is ChatConnectionEvent.Line -> model.appendMessages(target, listOf(event.message))
            is ChatConnectionEvent.Lines -> model.appendMessages(target, event.messages)
            is ChatConnectionEvent.Subscribed -> scope.launch {
                try {
                    // The generation check above only holds when the job is launched, so gen is
                    // passed on for checks made later in the backfill.
                    model.maybeBackfill(
                        slug = target,
                        resolvedChannelId = event.channelId,
                        resolvedTiers = event.subscriberBadgeTiers,
                        gen = gen,
                    )
                } catch (ce: CancellationException) {
                    // Rethrown before the Throwable catch below, which would otherwise swallow
                    // cancellation and log it as a failure.
                    throw ce
                } catch (t: Throwable) {
                    // A backfill that cannot complete must never surface as an app crash.
                    Log.w(
                        KickChatViewModel.TAG,
                        "history backfill failed unexpectedly for $target",
                        t,
                    )
                }
            }
            // The resolved channel id keys the 7TV paints.
            is ChatConnectionEvent.ChannelId -> model.channelId.value = event.channelId
            is ChatConnectionEvent.Removed -> {
                // The targeted rows are marked deleted in place, the marker is applied to the
                // journal and kept in the bounded pending-removal queue.
                model.connectMessages.update { list ->
                    applyChatRemoval(list, event.removal)
                }
                model.chatMessageJournal.applyRemoval(ChatPlatform.KICK, target, event.removal)
                model.pendingRemovals.addLast(event.removal)
                // Evicts eldest first; after the 65th addLast, one removeFirst brings the queue
                // back to 64, and the loop also trims any larger overshoot.
                while (model.pendingRemovals.size > KickChatViewModel.MAX_PENDING_REMOVALS) model.pendingRemovals.removeFirst()
            }
        }
    }
}
