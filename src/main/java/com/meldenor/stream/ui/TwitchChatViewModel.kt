package com.meldenor.stream.ui

import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_PROBE_URL
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_URL
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.applyChatRemoval
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.ChatConnectionEvent
import com.meldenor.stream.core.chatclient.TWITCH_IRC_URL
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.chatclient.TwitchChatConnector
import com.meldenor.stream.core.platform.buildChannelBadge
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*
import okhttp3.OkHttpClient

/**
 * Twitch chat, live status and badge. [ircUrl] (the chat socket) defaults to Twitch's own, the 7TV
 * EventAPI urls (name paints) to 7TV's.
 */
@HiltViewModel
class TwitchChatViewModel internal constructor(
    private val store: AppSettingsStore,
    private val auth: TwitchAuth,
    private val helix: TwitchHelix,
    private val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
    private val chatMessageJournal: ChatMessageJournal,
    ircUrl: String,
    sevenTvEventApiUrl: String,
    sevenTvProbeUrl: String,
) : ReconnectFencedChatViewModel(
    MutableStateFlow(emptyList()),
    MutableStateFlow<ChatStatus>(ChatStatus.Disabled),
) {
    @Inject
    constructor(
        store: AppSettingsStore,
        auth: TwitchAuth,
        helix: TwitchHelix,
        thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
        chatMessageJournal: ChatMessageJournal,
    ) : this(
        store, auth, helix, thirdPartyEmoteFetcher, chatMessageJournal, TWITCH_IRC_URL,
        SEVENTV_EVENTAPI_URL, SEVENTV_EVENTAPI_PROBE_URL,
    )

    /**
     * Starts false, so the status poll stays off until setResumed(true) arrives, even though
     * uiVisible starts true.
     */
    private var resumed = false
    private var statusPollJob: Job? = null

    // Ping keeps the idle WS alive through a quiet channel; readTimeout(0)
    // disables the per-read timeout so a long-lived frame stream isn't killed by it.
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private val connector = TwitchChatConnector(wsClient, MAX_NAME, ircUrl)

    /** The room's 7TV name paints, followed on the socket client while connected. */
    private val sevenTvPaints = SevenTvPaints(wsClient, sevenTvEventApiUrl, sevenTvProbeUrl, "TWITCH")

    override val currentTarget: String get() = currentChannel

    /** Channel third-party emotes merged into [messages]. Written by the emote
     *  collector in `init`. */
    private val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())

    /** Settings toggle for third-party emotes. Defaults on. */
    private val chatThirdPartyEmotes: StateFlow<Boolean> =
        store.chatThirdPartyEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()

    /** The channel's Twitch room (user) id from the chat's ROOMSTATE; keys its emote sets. */
    private val roomId = MutableStateFlow<String?>(null)

    /** Connect-owned lines merged with the journal's, decorated with third-party emotes. */
    val messages: StateFlow<List<ChatMessage>> = combine(
        connectMessages,
        chatMessageJournal.messages(ChatPlatform.TWITCH),
        thirdPartyEmotes,
        sevenTvPaints.styles,
    ) { connectMsgs, journalMsgs, emotes, paints ->
        withThirdPartyEmotesCached(
            journalMerge(journalMsgs, connectMsgs),
            emotes,
            thirdPartyEmoteCache,
        ).withSevenTvPaints(paints)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val status: StateFlow<ChatStatus> = connectStatus.asStateFlow()
    /**
     * Raw store value: trimmed by setChannel but not lowercased, unlike currentChannel.
     */
    val channel = store.twitchChannel.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** The auth state, as-is. */
    val authState: StateFlow<TwitchAuth.State> =
        auth.state.stateIn(viewModelScope, SharingStarted.Eagerly, TwitchAuth.State.Disconnected)

    /** Whether Twitch auth is connected. Gates only the status poll and the
     *  viewer/uptime badge; the chat connection itself doesn't depend on it. */
    private val connected = auth.state
        .map { it is TwitchAuth.State.Connected }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Settings toggle for the viewer count in the badge; with [showUptime] it
     *  also decides whether the status poll runs at all. */
    val showViewerCount: StateFlow<Boolean> =
        store.twitchShowViewerCount.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Settings toggle for the uptime in the badge; see [showViewerCount]. */
    val showUptime: StateFlow<Boolean> =
        store.twitchShowUptime.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Live stream status for the current channel — driven by [startStatusPoll].
     *  [ChannelStatus.Unknown] until the first successful probe; also reset on
     *  every channel change so a departed streamer's status never lingers.
     *  Folded into [twitchBadge]. */
    private val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    /** Viewer/uptime badge string, or null when it isn't shown. The mode comes
     *  from [twitchBadgeMode]. */
    val twitchBadge: StateFlow<String?> =
        combine(channel, connected, _channelStatus, showViewerCount, showUptime) { ch, co, st, viewers, uptime ->
            BadgeInputs(ch, co, st, viewers, uptime)
        }.transformLatest { (ch, co, st, viewers, uptime) ->
            when (twitchBadgeMode(ch.isBlank(), co, st, viewers, uptime)) {
                TwitchBadgeMode.HIDDEN -> emit(null)
                // Status not known yet: a badge built from Unknown.
                TwitchBadgeMode.PLACEHOLDER ->
                    emit(buildChannelBadge(ChannelStatus.Unknown, viewers, uptime, System.currentTimeMillis(), MARKER))
                // Rebuilt every second so the uptime keeps counting.
                TwitchBadgeMode.TICKING -> {
                    // This loop never ends on its own. transformLatest cancels it when any badge
                    // input changes.
                    while (true) {
                        emit(buildChannelBadge(st, viewers, uptime, System.currentTimeMillis(), MARKER))
                        delay(UPTIME_TICK_MS)
                    }
                }
                // Built once; a change arrives as a new combine emission.
                TwitchBadgeMode.STATIC ->
                    emit(buildChannelBadge(st, viewers, uptime, System.currentTimeMillis(), MARKER))
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The channel the live chat socket is bound to. Intentionally separate from
     *  the raw store flow so we can detect a change and reconnect explicitly. */
    private var currentChannel = ""

    private var uiVisible = true

    init {
        // Reconnect whenever the configured channel actually changes.
        viewModelScope.launch {
            store.twitchChannel.collect { raw ->
                val next = raw.trim().lowercase()
                // Compared after trim and lowercase, so case or whitespace edits to the same
                // channel don't tear down the socket.
                if (next == currentChannel) return@collect
                currentChannel = next
                // Reset before reconciling, so the old streamer's status never shows under the new
                // channel while the first probe is pending.
                _channelStatus.value = ChannelStatus.Unknown
                roomId.value = null
                chatMessageJournal.reportTarget(ChatPlatform.TWITCH, currentChannel)
                reconcile()
                reconcileStatusPoll()
            }
        }

        // Reconcile the poller when auth drops/returns.
        viewModelScope.launch { connected.collect { reconcileStatusPoll() } }

        // Restart or stop the status poll whenever either badge toggle flips.
        viewModelScope.launch {
            // distinctUntilChanged stops an identical toggle pair from restarting the poll.
            combine(showViewerCount, showUptime) { viewers, uptime -> viewers to uptime }
                .distinctUntilChanged()
                .collect { reconcileStatusPoll() }
        }

        // Third-party emotes: drop the map on any channel or toggle change so the
        // old channel's codes never decorate the new channel's messages, then
        // re-fetch. collectLatest cancels an in-flight fetch for a channel the
        // user has already moved off of.
        viewModelScope.launch {
            combine(channel, chatThirdPartyEmotes, roomId) { ch, emotes, room -> Triple(ch, emotes, room) }
                .distinctUntilChanged()
                .collectLatest { (ch, emotes, room) ->
                    thirdPartyEmotes.value = emptyMap()
                    // The map was cleared above, so toggling emotes off or blanking the channel
                    // leaves no emotes.
                    if (!emotes || ch.isBlank()) return@collectLatest
                    val globals = thirdPartyEmoteFetcher.globalEmotes()
                    // Until the room id arrives only the global sets apply.
                    val channelSet = room?.let { thirdPartyEmoteFetcher.channelEmotes("twitch", it) }.orEmpty()
                    thirdPartyEmotes.value = mergeThirdPartyEmotes(globals, channelSet)
                }
        }
    }

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setTwitchShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setTwitchShowUptime(enabled) }
    }

    fun connect() = auth.connect()
    fun cancelConnect() = auth.cancelConnect()
    fun disconnect() = auth.disconnect()

    /** Commit a channel. Store-observing `init` reconnects the chat and re-keys
     *  the badge when it actually changes. */
    fun setChannel(value: String) {
        // Only the trim happens here. Lowercasing and change detection happen in the init
        // collector.
        viewModelScope.launch { store.setTwitchChannel(value.trim()) }
    }

    /** Gates the status poll on the tab being resumed. See [reconcileStatusPoll]. */
    fun setResumed(isResumed: Boolean) {
        // Skipping repeated values avoids a cancel and relaunch, which would fire an extra
        // immediate getStream.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    /** Gates the status poll on the page being visible. See [reconcileStatusPoll]. */
    fun setUiVisible(visible: Boolean) {
        // Same as setResumed: an unchanged value must not restart the poll.
        if (uiVisible == visible) return
        uiVisible = visible
        reconcileStatusPoll()
    }

    /**
     * Reconcile the status poller against current intent:
     *  - [currentChannel] blank → stop polling AND drop stale status.
     *  - poll not wanted (see [twitchStatusPollWanted]) or both display toggles off
     *    → stop polling; the last-known [_channelStatus] is preserved.
     *  - otherwise → start a poll for [currentChannel].
     * Collapses every combination of "should be running" to one cancel+relaunch.
     */
    private fun reconcileStatusPoll() {
        // Cancelling first keeps at most one poller alive. The relaunched poll issues its first
        // getStream at once instead of waiting out the old delay.
        statusPollJob?.cancel()
        statusPollJob = null
        // Unlike the other stop case, a blank channel also drops the status, because there is no
        // channel left to describe.
        if (currentChannel.isBlank()) {
            _channelStatus.value = ChannelStatus.Unknown
        } else if (
            twitchStatusPollWanted(resumed, uiVisible, connected.value) &&
            (showViewerCount.value || showUptime.value)
        ) {
            // The channel is read now and passed in, so this job keeps polling that name even
            // after currentChannel moves on. The check inside the loop guards against that.
            statusPollJob = viewModelScope.launch { startStatusPoll(currentChannel) }
        }
    }

    /** Poll [channel]'s live status every [STATUS_POLL_INTERVAL_MS]. Results only
     *  count while [currentChannel] still matches: a non-null answer latches the
     *  status and resets the failure streak; [STATUS_FAIL_DECAY] consecutive
     *  failures decay it to [ChannelStatus.Unknown]. */
    private suspend fun startStatusPoll(channel: String) {
        // The streak lives in this call, so every relaunch from reconcileStatusPoll starts
        // counting from zero.
        var consecutive = 0
        while (coroutineContext.isActive) {
            val status = helix.getStream(channel)
            // A poll that has been cancelled or superseded may still return a result for a channel
            // the user has left. Only answers for the live channel may touch the status.
            if (channel == currentChannel) {
                if (status != null) {
                    _channelStatus.value = status
                    consecutive = 0
                } else if (++consecutive >= STATUS_FAIL_DECAY) {
                    _channelStatus.value = ChannelStatus.Unknown
                }
            }
            delay(STATUS_POLL_INTERVAL_MS)
        }
    }

    override suspend fun runConnection(target: String, gen: Int) = coroutineScope {
        // The reconnect/heartbeat/join machine is the connector's; we project its
        // events onto connectMessages/connectStatus. Cancelling runConnection
        // cancels the collect and with it the connection, and the 7TV paints that follow the room
        // id beside it in the same scope.
        launch { sevenTvPaints.follow(roomId) }
        connector.connect(
            target,
            resumeState(),
            ladderUpdateHandler(gen),
        ).collect { event ->
            if (!isCurrentGeneration(gen)) return@collect   // stale relay (teardown race)
            when (event) {
                is ChatConnectionEvent.Status -> connectStatus.value = event.status
                is ChatConnectionEvent.Line   -> appendMessages(target, listOf(event.message))
                is ChatConnectionEvent.Lines  -> appendMessages(target, event.messages)
                is ChatConnectionEvent.Removed -> {
                    // Removal goes to both the connect list and the journal. messages merges the
                    // two, so clearing only one would leave the line visible.
                    connectMessages.update { old -> applyChatRemoval(old, event.removal) }
                    chatMessageJournal.applyRemoval(ChatPlatform.TWITCH, target, event.removal)
                }
                is ChatConnectionEvent.ChannelId -> roomId.value = event.channelId
                is ChatConnectionEvent.Subscribed -> Unit
            }
        }
    }

    private fun appendMessages(target: String, messages: List<ChatMessage>) {
        if (messages.isEmpty()) return
        // Names are capped once here, so the connect list and the journal hold identical copies.
        val capped = messages.map { it.capSenderName(MAX_NAME) }
        connectMessages.update { old ->
            capChatRetention((old + capped).distinctBy { it.id }, MAX_MESSAGES)
        }
        chatMessageJournal.append(ChatPlatform.TWITCH, target, capped)
    }

    override fun onCleared() {
        super.onCleared()
        statusPollJob?.cancel()
        // Shut the socket client down only after the connect job has finished.
        wsClient.shutdownAfter(listOfNotNull(connectJob), 20_000L)
    }

    /**
     * Bundles the five combine inputs so transformLatest can destructure them.
     */
    private data class BadgeInputs(
        val channel: String,
        val connected: Boolean,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
    )

    private companion object {
        const val TAG = "TwitchChat"
        const val MAX_MESSAGES = 120
        const val MAX_NAME = 40
        /**
         * One minute between live-status probes.
         */
        const val STATUS_POLL_INTERVAL_MS = 60_000L
        const val STATUS_FAIL_DECAY = 3
        const val MARKER = "T"
        /**
         * One second, so the displayed uptime advances once per second.
         */
        const val UPTIME_TICK_MS = 1_000L
    }

}

/** How the Twitch badge renders, from [twitchBadgeMode]. */
internal enum class TwitchBadgeMode { HIDDEN, PLACEHOLDER, TICKING, STATIC }

/**
 * Hidden without a channel, without a Twitch sign-in or with both parts off; a placeholder until
 * the first status arrives; ticking while live with a known start and the uptime part on;
 * otherwise built once per status.
 */
internal fun twitchBadgeMode(
    channelBlank: Boolean,
    connected: Boolean,
    status: ChannelStatus,
    viewers: Boolean,
    uptime: Boolean,
): TwitchBadgeMode = when {
    channelBlank || !connected || (!viewers && !uptime) -> TwitchBadgeMode.HIDDEN
    status is ChannelStatus.Unknown -> TwitchBadgeMode.PLACEHOLDER
    uptime && status is ChannelStatus.Live && status.startedAtMs != null -> TwitchBadgeMode.TICKING
    else -> TwitchBadgeMode.STATIC
}

/** The Twitch status poll's gate: resumed, the UI visible and signed in to Twitch. */
internal fun twitchStatusPollWanted(resumed: Boolean, uiVisible: Boolean, connected: Boolean): Boolean =
    resumed && uiVisible && connected
