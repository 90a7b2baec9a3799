/*
 * Runs the four platform chat viewmodels and a ChatTts player from a singleton, apart from any
 * screen, and speaks new chat messages aloud. The app reports lifecycle changes through
 * setAppResumed, setAppForeground and shutdownForExit, which update three StateFlows. Nothing runs
 * until bind is called; it then waits until the background keep-alive setting is true before
 * creating the viewmodels. An engineActive flag, derived from keep-alive, resume and exit state,
 * switches the viewmodels on or off. The same flag decides whether the merged Kick, Twitch, Rumble
 * and YouTube messages are filtered, censored and passed to ChatTts.
 */
package com.meldenor.stream.service

import android.content.Context
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.chat.censorTtsSegments
import com.meldenor.stream.core.chat.isBotSender
import com.meldenor.stream.core.chat.isCommandMessage
import com.meldenor.stream.core.chat.mergeChatMessages
import com.meldenor.stream.core.chat.pickVoiceForSender
import com.meldenor.stream.core.chat.planChatTts
import com.meldenor.stream.core.chat.ttsUtterance
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import com.meldenor.stream.ui.ChatMessageJournal
import com.meldenor.stream.ui.ChatTts
import com.meldenor.stream.ui.KickChatViewModel
import com.meldenor.stream.ui.RumbleStatusViewModel
import com.meldenor.stream.ui.TwitchChatViewModel
import com.meldenor.stream.ui.YouTubeChatViewModel
import com.meldenor.stream.ui.YouTubeVideoInfoClient
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Runs Kick, Twitch, Rumble and YouTube chat plus chat TTS outside the UI once background
 * keep-alive is enabled.
 */
@Singleton
class BackgroundChatEngine
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val appSettingsStore: AppSettingsStore,
        private val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
        private val twitchAuth: TwitchAuth,
        private val twitchHelix: TwitchHelix,
        private val youTubeVideoInfoClient: YouTubeVideoInfoClient,
        private val chatMessageJournal: ChatMessageJournal,
    ) {
        // SupervisorJob keeps one failing launched collector from cancelling the others;
        // Main.immediate runs the collectors and the TTS calls on the main thread.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Makes bind run only once, so repeated calls never create duplicate viewmodels or
        // collectors.
        private var bound = false

        /**
         * `null` until the app first reports a resume state, or until the unconfirmed-resume
         * timeout sets it to `false`.
         */
        private val appResumed = MutableStateFlow<Boolean?>(null)

        /**
         * Set when the user exits; recomputed whenever the resumed or foreground state changes.
         */
        private val exitRequested = MutableStateFlow(false)
        // Starts false; feeds both the resume-timeout ticks and the recomputation of
        // exitRequested.
        private val appForeground = MutableStateFlow(false)

        // Stores the new state first, then derives the exit flag from its previous value and the
        // new resume state.
        fun setAppResumed(resumed: Boolean) {
            appResumed.value = resumed
            exitRequested.value = exitRequestedAfterResumed(exitRequested.value, resumed)
        }

        // Sets the exit flag directly; it stays set until setAppResumed or setAppForeground
        // recomputes it.
        fun shutdownForExit() {
            exitRequested.value = true
        }

        // Works like setAppResumed, but the exit flag is recomputed from the foreground state.
        fun setAppForeground(foreground: Boolean) {
            appForeground.value = foreground
            exitRequested.value = exitRequestedAfterForeground(exitRequested.value, foreground)
        }

    // Launches two long-lived coroutines: a resume-timeout watcher and a one-time wait for
    // keep-alive that builds the engine.
    fun bind() {
        if (bound) return
        bound = true
        /** Falls back to `appResumed = false` when no resume has been reported before the timeout ticks. */
        scope.launch {
            // Only a null value is replaced, so a resume state the app has already reported is
            // never overwritten by a tick.
            appResumedUnconfirmedTimeoutTicks(appForeground, APP_RESUMED_UNCONFIRMED_TIMEOUT_MS).collect {
                if (appResumed.value == null) appResumed.value = false
            }
        }
        scope.launch {
            // Suspends until the setting first emits true, then binds once; turning the setting
            // off later does not undo this binding, but the same setting also feeds engineActive.
            appSettingsStore.backgroundChatKeepAliveEnabled.first { it }
            bindViewModels()
        }
    }

    // Creates new viewmodel and ChatTts instances that belong to this engine, then wires them to
    // engineActive and to TTS.
    private fun bindViewModels() {
        val kickVm = KickChatViewModel(appSettingsStore, thirdPartyEmoteFetcher, chatMessageJournal)
        val twitchVm =
            TwitchChatViewModel(appSettingsStore, twitchAuth, twitchHelix, thirdPartyEmoteFetcher, chatMessageJournal)
        val rumbleVm = RumbleStatusViewModel(appSettingsStore, thirdPartyEmoteFetcher, chatMessageJournal)
        val youtubeVm =
            YouTubeChatViewModel(appSettingsStore, thirdPartyEmoteFetcher, youTubeVideoInfoClient, chatMessageJournal)
        val chatTts = ChatTts(context)

        // Eagerly starts collecting at once, and the initial false keeps every viewmodel inactive
        // until engineActiveFlow first emits.
        val engineActive: StateFlow<Boolean> =
            engineActiveFlow(
                appSettingsStore.backgroundChatKeepAliveEnabled,
                appResumed,
                exitRequested,
                STREAMING_SERVICE_RUNNING_POLL_MS,
            ).stateIn(scope, SharingStarted.Eagerly, false)

        /**
         * Starts or stops the four chat viewmodels whenever [engineActive] changes.
         */
        scope.launch {
            // Because engineActive is a StateFlow, only distinct values reach this collector. Kick
            // and Twitch take setActive, while Rumble and YouTube take setChatActive.
            engineActive.collect { active ->
                kickVm.setActive(active)
                twitchVm.setActive(active)
                rumbleVm.setChatActive(active)
                youtubeVm.setChatActive(active)
            }
        }

        // TTS receives the same engineActive flow, so speech stops and starts together with the
        // chat connections.
        bindTts(engineActive, kickVm, twitchVm, rumbleVm, youtubeVm, chatTts)
    }

    private fun bindTts(
        engineActive: Flow<Boolean>,
        kickVm: KickChatViewModel,
        twitchVm: TwitchChatViewModel,
        rumbleVm: RumbleStatusViewModel,
        youtubeVm: YouTubeChatViewModel,
        chatTts: ChatTts,
    ) {
        // When Rumble chat is disabled its messages become an empty list, so they drop out of both
        // the merge and TTS.
        val rumbleMessages =
            combine(
                rumbleVm.messages,
                rumbleVm.rumbleChatEnabled,
            ) { messages, rumbleEnabled ->
                if (rumbleEnabled) messages else emptyList()
            }
        val youtubeMessages =
            combine(
                youtubeVm.messages,
                youtubeVm.youtubeChatEnabled,
            ) { messages, youtubeEnabled ->
                if (youtubeEnabled) messages else emptyList()
            }
        // combine emits only after each of the four sources has emitted at least once, and then
        // again on every change to any of them.
        val combinedMessages =
            combine(
                kickVm.messages,
                twitchVm.messages,
                rumbleMessages,
                youtubeMessages,
            ) { kick, twitch, rumble, youtube ->
                mergeChatMessages(kick, twitch, rumble, youtube)
            }
        // The typed combine takes at most five flows, so the sixth and seventh settings are folded
        // in with chained combine and copy. The placeholder false values are always replaced
        // before anything is emitted.
        val baseTtsSettings =
            combine(
                appSettingsStore.chatTtsSkipEmotes,
                appSettingsStore.chatTtsSkipBots,
                appSettingsStore.chatTtsAnnounceSender,
                appSettingsStore.chatTtsSkipCommands,
                appSettingsStore.chatTtsVoiceName,
            ) { skipEmotes, skipBots, announceSender, skipCommands, voiceName ->
                TtsSettings(
                    skipEmotes = skipEmotes,
                    skipBots = skipBots,
                    announceSender = announceSender,
                    skipCommands = skipCommands,
                    voiceName = voiceName,
                    randomVoice = false,
                    skipEmojis = false,
                )
            }.combine(appSettingsStore.chatTtsRandomVoice) { base, randomVoice ->
                base.copy(randomVoice = randomVoice)
            }.combine(appSettingsStore.chatTtsSkipEmojis) { base, skipEmojis ->
                base.copy(skipEmojis = skipEmojis)
            }
        // Fills in the banned-word fields; their defaults in TtsSettings are always replaced here.
        val ttsSkipSettings =
            combine(
                baseTtsSettings,
                appSettingsStore.chatTtsBannedWords,
                appSettingsStore.chatTtsMatchAction,
                appSettingsStore.chatTtsAsteriskAsMatch,
            ) { base, bannedWords, matchAction, asteriskAsMatch ->
                base.copy(bannedWords = bannedWords, matchAction = matchAction, asteriskAsMatch = asteriskAsMatch)
            }

        // These variables live only inside this coroutine, so each emission sees the seen set,
        // priming flag and voice cache left by the previous one.
        scope.launch {
            var ttsSeen = emptySet<String>()
            var ttsPrimed = false
            var cachedRandomVoiceNames: List<String>? = null
            combine(
                combinedMessages,
                appSettingsStore.chatTtsEnabled,
                engineActive,
                ttsSkipSettings,
            ) { messages, enabled, active, skipSettings ->
                BackgroundTtsState(
                    messages = messages,
                    enabled = enabled,
                    active = active,
                    settings = skipSettings,
                )
            }.collect { state ->
                val combined = state.messages
                val ttsEnabled = state.enabled
                val engine = state.active
                val settings = state.settings

                // The stop call and the reset run only when something was primed or seen, so
                // repeated emissions while TTS is disabled never call stop again. The voice cache
                // is always dropped.
                if (!ttsEnabled) {
                    if (ttsPrimed || ttsSeen.isNotEmpty()) {
                        chatTts.stop()
                        ttsPrimed = false
                        ttsSeen = emptySet()
                    }
                    cachedRandomVoiceNames = null
                    return@collect
                }
                if (!engine) {
                    /**
                     * Engine inactive while TTS is still enabled: release the TTS engine and reset
                     * priming so the next activation starts fresh.
                     */
                    chatTts.shutdown()
                    // Unlike the disabled branch, ttsSeen is kept here.
                    ttsPrimed = false
                    cachedRandomVoiceNames = null
                    return@collect
                }
                // Called on every active emission, including the first one after the shutdown
                // above.
                chatTts.init()
                // The returned seen set and priming flag are stored before speaking, so the next
                // emission plans against them and does not queue these messages again.
                val plan = planChatTts(combined, ttsSeen, ttsPrimed)
                ttsSeen = plan.nextSeen
                ttsPrimed = plan.primed
                val voices =
                    when {
                        // Voices are fetched only when random voice is on and something will be
                        // spoken. An empty fetch is not cached, so it is retried on the next
                        // emission.
                        !settings.randomVoice || plan.toSpeak.isEmpty() -> emptyList()
                        else -> {
                            cachedRandomVoiceNames ?: run {
                                val fetched = chatTts.availableVoices().map { v -> v.name }
                                if (fetched.isNotEmpty()) cachedRandomVoiceNames = fetched
                                fetched
                            }
                        }
                    }
                for (msg in plan.toSpeak) {
                    // Bot and command messages are skipped only when their settings are on; a null
                    // utterance is skipped as well.
                    if (settings.skipBots && isBotSender(msg.sender, msg.platform, msg.badges)) continue
                    if (settings.skipCommands && isCommandMessage(msg)) continue
                    val text =
                        ttsUtterance(
                            message = msg,
                            skipEmotes = settings.skipEmotes,
                            skipEmojis = settings.skipEmojis,
                            announceSender = settings.announceSender,
                        ) ?: continue
                    // Random mode picks a voice from the fetched names by sender. Otherwise a
                    // blank configured name gives null and any other name is used as it is.
                    val voice =
                        when {
                            settings.randomVoice -> pickVoiceForSender(msg.sender, voices)
                            settings.voiceName.isBlank() -> null
                            else -> settings.voiceName
                        }
                    // True when random voice is requested but no voice names are available, for
                    // example when the first fetch returned an empty list.
                    val randomVoiceFallbackQueue = settings.randomVoice && voices.isEmpty()
                    // Splits the utterance into segments, applying the banned words and the chosen
                    // match action.
                    val segments =
                        censorTtsSegments(
                            text = text,
                            bannedWords = settings.bannedWords,
                            asteriskAsMatch = settings.asteriskAsMatch,
                            action = settings.matchAction,
                        )
                    chatTts.speakSegments(voice, randomVoiceFallbackQueue, segments)
                }
            }
        }
    }

    // One snapshot of all TTS settings. The last three fields default here and are overwritten by
    // ttsSkipSettings.
    private data class TtsSettings(
        val skipEmotes: Boolean,
        val skipBots: Boolean,
        val announceSender: Boolean,
        val skipCommands: Boolean,
        val voiceName: String,
        val randomVoice: Boolean,
        val skipEmojis: Boolean,
        val bannedWords: Set<String> = emptySet(),
        val matchAction: TtsMatchAction = TtsMatchAction.BEEP,
        val asteriskAsMatch: Boolean = false,
    )

    // Holds the latest value of each of the four combined inputs, which the TTS collector reads on
    // every emission.
    private data class BackgroundTtsState(
        val messages: List<ChatMessage>,
        val enabled: Boolean,
        val active: Boolean,
        val settings: TtsSettings,
    )
}
