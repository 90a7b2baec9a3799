package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.ui.PreviewViewModel.BackgroundTtsState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * Background chat TTS loop: combines messages, the TTS flag, the keep-alive flag and
 * the TTS settings, and hands each state to [BackgroundTtsCollector].
 */
internal class BackgroundChatTtsLoop(
    private val mergedMessages: Flow<List<ChatMessage>>,
    private val chatTtsEnabled: StateFlow<Boolean>,
    private val keepAliveActive: MutableStateFlow<Boolean>,
    private val settings: Flow<PreviewViewModel.TtsSettings>,
    private val chatTts: ChatTts,
) {
    suspend fun run() {
        // State shared across emissions: seen message keys, primed flag and cached voice names.
        val ttsSeen = Ref.ObjectRef<Set<String>>()
        // Starts with nothing seen and primed false; the voice cache starts null, so the first
        // fresh batch queries the engine.
        ttsSeen.element = emptySet()
        val ttsPrimed = Ref.BooleanRef()
        val cachedRandomVoiceNames = Ref.ObjectRef<List<String>?>()
        // Nothing is emitted until all four flows have emitted once. After that, any change
        // re-runs the collector with the latest value from each.
        combine(
            mergedMessages,
            chatTtsEnabled,
            keepAliveActive,
            settings,
            ::BackgroundTtsState,
        ).collect(BackgroundTtsCollector(ttsPrimed, ttsSeen, chatTts, cachedRandomVoiceNames))
    }
}
