/*
 * Turns each combined chat and TTS state into speech, keeping the seen message keys, the primed
 * flag and the cached voice names in refs that the creating loop shares across emissions. A
 * disabled state stops speech and clears the seen keys. A released keep-alive shuts the engine
 * down but keeps the seen keys. Otherwise the engine is initialised, planChatTts picks the unseen
 * messages, and each one is filtered, censored and spoken in order.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.censorTtsSegments
import com.meldenor.stream.core.chat.isBotSender
import com.meldenor.stream.core.chat.isCommandMessage
import com.meldenor.stream.core.chat.pickVoiceForSender
import com.meldenor.stream.core.chat.planChatTts
import com.meldenor.stream.core.chat.ttsUtterance
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Speaks newly planned chat messages for the background TTS loop. Stops speech when
 * TTS is disabled and shuts the engine down when the keep-alive is released.
 */
internal class BackgroundTtsCollector(
    private val ttsPrimed: Ref.BooleanRef,
    private val ttsSeen: Ref.ObjectRef<Set<String>>,
    private val chatTts: ChatTts,
    private val cachedRandomVoiceNames: Ref.ObjectRef<List<String>?>,
) : FlowCollector<PreviewViewModel.BackgroundTtsState> {
    @Suppress("CyclomaticComplexMethod")
    override suspend fun emit(value: PreviewViewModel.BackgroundTtsState) {
        val (msgs, enabled, keepAlive, st) = value
        if (!enabled) {
            // Stop runs only if something was primed or seen, so repeated disabled emissions do
            // not call it again.
            if (ttsPrimed.element || ttsSeen.element.isNotEmpty()) {
                chatTts.stop()
                ttsPrimed.element = false
                ttsSeen.element = emptySet()
            }
            // Dropping the cache makes the voice list load afresh after TTS is re-enabled.
            cachedRandomVoiceNames.element = null
            return
        }
        if (!keepAlive) {
            chatTts.shutdown()
            ttsPrimed.element = false
            cachedRandomVoiceNames.element = null
            return
        }
        chatTts.init()
        val plan = planChatTts(msgs, ttsSeen.element, ttsPrimed.element)
        // Seen keys and the primed flag are stored before speaking, so a later emission will not
        // plan these messages again.
        ttsSeen.element = plan.nextSeen
        ttsPrimed.element = plan.primed
        // Fetch (+ cache) the voice list only when we actually have fresh messages.
        val voices = if (st.randomVoice && plan.toSpeak.isNotEmpty()) {
            cachedRandomVoiceNames.element ?: chatTts.availableVoices().map { v -> v.name }
                .also { names ->
                    if (names.isNotEmpty()) {
                        // An empty voice list is not cached, so the next emission with fresh
                        // messages asks the engine again.
                        cachedRandomVoiceNames.element = names
                    }
                }
        } else {
            emptyList()
        }
        // Only reached while the keep-alive is held.
        for (m in plan.toSpeak) {
            if ((st.skipBots && isBotSender(m.sender, m.platform, m.badges)) ||
                (st.skipCommands && isCommandMessage(m))
            ) {
                continue
            }
            val utterance =
                ttsUtterance(m, st.skipEmotes, st.skipEmojis, st.announceSender)
                    ?: continue
            val voice = if (st.randomVoice) {
                pickVoiceForSender(m.sender, voices)
            } else {
                st.voiceName.ifBlank { null }
            }
            // This is true only when random voice is on and no voice names were found.
            val sendersPinned = st.randomVoice && voices.isEmpty()
            val spoken = censorTtsSegments(
                utterance,
                st.bannedWords,
                st.asteriskAsMatch,
                st.matchAction,
            )
            chatTts.speakSegments(voice, sendersPinned, spoken)
        }
    }
}
