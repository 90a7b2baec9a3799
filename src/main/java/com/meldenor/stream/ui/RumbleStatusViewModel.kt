/*
 * Polls one Rumble page URL to feed both a channel-status badge and a chat feed, and exposes the
 * results to the UI as StateFlows. Settings from AppSettingsStore supply the URL, the badge
 * segment toggles and chat enablement. The lifecycle flags (resumed, uiVisible, chatActive) and
 * those settings all go through reconcileStatusPoll, which starts, stops, clears or leaves the
 * single shared poll job. Each pass of pollLoop fetches the page once, parses the status and the
 * chat window off the main thread, and updates _chatStatus and _channelStatus with some tolerance
 * for failures. It also merges new chat messages into _messages and the journal, and messages
 * layers the journal snapshot and third-party emotes on top.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.RumbleChatWindow
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.accumulatedRumbleFailureKind
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.filterRumbleGifts
import com.meldenor.stream.core.chat.rumbleChatStatusWithUnavailable
import com.meldenor.stream.core.chat.rumbleFailureKindForHttpCode
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.platform.buildChannelBadge
import com.meldenor.stream.core.platform.parseRumbleStatus
import com.meldenor.stream.settings.AppSettingsStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

@HiltViewModel
class RumbleStatusViewModel @Inject constructor(
    private val store: AppSettingsStore,
    internal val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
    internal val chatMessageJournal: ChatMessageJournal,
) : ViewModel() {

    /**
     * The 15-second call timeout caps the whole request, including reading the body, so one slow
     * fetch cannot stall a poll pass for longer than that; onCleared releases this client.
     */
    internal val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Reset to Unknown when the poll is cleared or after repeated parse misses in pollLoop;
     * channelBadge is built from it.
     */
    internal val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    /**
     * Holds polled messages only; pollLoop keeps it deduplicated by id, sorted by
     * EpochMsComparator and capped at MAX_MESSAGES.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    /** Third-party emotes for the current channel, keyed by emote name. */
    internal val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())
    /**
     * Passed into every recomputation of messages below, so the same cache serves each combine
     * emission.
     */
    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()

    /**
     * Polled messages merged with this platform's [chatMessageJournal]
     * snapshot, with third-party emotes applied.
     */
    val messages: StateFlow<List<ChatMessage>> = combine(
        _messages,
        chatMessageJournal.messages(ChatPlatform.RUMBLE),
        thirdPartyEmotes,
    ) { polled, journaled, emotes ->
        withThirdPartyEmotesCached(journalMerge(journaled, polled), emotes, thirdPartyEmoteCache)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts Disabled and returns to Disabled whenever the poll is cleared; while polling,
     * pollLoop replaces it with the status from rumbleChatStatusWithUnavailable.
     */
    internal val _chatStatus = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val chatStatus: StateFlow<ChatStatus> = _chatStatus.asStateFlow()

    /**
     * Reads "" until the store emits, and a blank URL makes reconcileStatusPoll clear and stop the
     * poll.
     */
    val apiUrl: StateFlow<String> = store.rumbleApiUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Each toggle reads true until the store emits, matching the initial BadgeSegments in
     * segmentToggles.
     */
    val showViewerCount: StateFlow<Boolean> = store.rumbleShowViewerCount
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showUptime: StateFlow<Boolean> = store.rumbleShowUptime
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showSentiment: StateFlow<Boolean> = store.rumbleShowSentiment
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showFollowers: StateFlow<Boolean> = store.rumbleShowFollowers
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showSubscribers: StateFlow<Boolean> = store.rumbleShowSubscribers
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Reads false until the store emits, so chat is not wanted during that window.
     */
    val rumbleChatEnabled: StateFlow<Boolean> = store.rumbleChatEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Eagerly started because reconcileStatusPoll reads .value synchronously and needs a current
     * value even with no collector.
     */
    private val anyBadgeEnabled: StateFlow<Boolean> = combine(
        store.rumbleShowViewerCount,
        store.rumbleShowUptime,
        store.rumbleShowSentiment,
        store.rumbleShowFollowers,
        store.rumbleShowSubscribers,
        RumbleAnyBadgeEnabled(),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * One flag per badge segment, passed field by field to buildChannelBadge.
     */
    internal data class BadgeSegments(
        val viewers: Boolean,
        val uptime: Boolean,
        val sentiment: Boolean,
        val followers: Boolean,
        val subscribers: Boolean,
    )

    /**
     * Snapshot of the URL, status and toggles that channelBadge's transformLatest works on; any
     * change to one of them restarts the badge emission.
     */
    internal data class BadgeInputs(
        val url: String,
        val status: ChannelStatus,
        val segments: BadgeSegments,
    )

    /**
     * Built from the already-eager StateFlows rather than the store, so its initial all-true value
     * matches theirs.
     */
    private val segmentToggles: StateFlow<BadgeSegments> = combine(
        showViewerCount,
        showUptime,
        showSentiment,
        showFollowers,
        showSubscribers,
        ::rumbleSegmentToggles,
    ).stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        BadgeSegments(viewers = true, uptime = true, sentiment = true, followers = true, subscribers = true),
    )

    /** Keeps running for 5s after the last subscriber disappears. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val channelBadge: StateFlow<String?> = combine(
        apiUrl,
        _channelStatus,
        segmentToggles,
        RumbleBadgeInputsFactory()::invoke,
    )
        // transformLatest cancels a ticking badge whenever the URL, status or toggles change.
        .transformLatest<BadgeInputs, String?> { inputs -> rumbleBadgeEmit(this@RumbleStatusViewModel, this, inputs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Lifecycle flags owned by the setters below; each change goes through reconcileStatusPoll,
     * which combines them with the settings.
     */
    private var resumed = false
    private var chatActive = false
    private var uiVisible = true
    private var statusPollJob: Job? = null
    /** URL for which the current [statusPollJob] was started. */
    private var polledUrl: String? = null

    /**
     * Does nothing when the value is unchanged, so repeated calls do not re-trigger
     * reconciliation.
     */
    fun setChatActive(active: Boolean) {
        if (chatActive == active) return
        chatActive = active
        if (active) {
            // The next poll's messages are shown as history.
            historyPending = true
        }
        reconcileStatusPoll()
    }

    /**
     * Compared against the URL a poll loop was launched with, so a loop still running for an older
     * URL discards what it fetches.
     */
    internal var currentUrl: String = ""
    /**
     * Passed to filterRumbleGifts on every poll so gifts seen earlier are not shown again; it is
     * replaced with an empty set when the poll is cleared.
     */
    internal var seenGiftIds = linkedSetOf<String>()
    internal var historyPending = false
    /** Counter for uniquifying the history-divider id across re-inits. */
    private var historyDividerSeq = 0

    /**
     * Four long-lived collectors, one each for the URL, poll need, chat toggle and emotes, all
     * tied to viewModelScope.
     */
    init {
        viewModelScope.launch {
            // A new channel starts from an empty chat, fresh gift dedup state and a journal
            // scoped to it.
            store.rumbleApiUrl.collect(UrlCollector(this@RumbleStatusViewModel))
        }
        // distinctUntilChanged means reconciliation runs only when the combined "poll needed"
        // value flips, not on every toggle change.
        viewModelScope.launch {
            // Starts or stops the shared page poll when the badge or chat need
            // of it changes.
            combine(anyBadgeEnabled, rumbleChatEnabled) { badgeNeeded, chatNeeded -> badgeNeeded || chatNeeded }
                .distinctUntilChanged()
                .collect { reconcileStatusPoll() }
        }
        viewModelScope.launch {
            // Switching chat off drops its feed, journal and gift state.
            rumbleChatEnabled.collect(ConnectionResetCollector(this@RumbleStatusViewModel))
        }
        // collectLatest cancels an emote load still in flight when the URL, chat flag or provider
        // setting changes, so a late result from an old channel is not applied.
        viewModelScope.launch {
            // Emotes only matter while Rumble chat is on, and refetch whenever
            // the channel (apiUrl) or the provider toggle changes.
            combine(
                store.rumbleApiUrl,
                rumbleChatEnabled,
                store.chatThirdPartyEmotes,
                FlagsTriple(),
            )
                .distinctUntilChanged()
                .collectLatest { flags -> EmoteLoader(this@RumbleStatusViewModel)(flags) }
        }
    }

    /**
     * Trims before storing; the store's URL flow then drives currentUrl through UrlCollector.
     */
    fun setApiUrl(value: String) {
        viewModelScope.launch { store.setRumbleApiUrl(value.trim()) }
    }

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowUptime(enabled) }
    }

    fun setShowSentiment(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowSentiment(enabled) }
    }

    fun setShowFollowers(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowFollowers(enabled) }
    }

    fun setShowSubscribers(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleShowSubscribers(enabled) }
    }

    fun setChatEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setRumbleChatEnabled(enabled) }
    }

    /**
     * Uses the current wall-clock time, so the same status gives different uptime text on each
     * call.
     */
    internal fun buildBadge(status: ChannelStatus, seg: BadgeSegments): String? =
        buildChannelBadge(
            status,
            seg.viewers,
            seg.uptime,
            System.currentTimeMillis(),
            MARKER,
            seg.sentiment,
            seg.followers,
            seg.subscribers,
        )

    /**
     * Does nothing when the value is unchanged; otherwise re-evaluates whether the poll should
     * run.
     */
    fun setResumed(isResumed: Boolean) {
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    fun setUiVisible(visible: Boolean) {
        if (uiVisible == visible) return
        uiVisible = visible
        reconcileStatusPoll()
    }

    /**
     * Starts, stops or restarts the page poll for [currentUrl]. The poll runs
     * while either the badge or the active chat needs it; clearing also drops
     * the chat state.
     */
    internal fun reconcileStatusPoll() {
        // Chat needs the poll only while a chat view is active and Rumble chat is enabled; the
        // badge decision also depends on resumed, visibility and the badge toggles.
        val badgeWanted = rumbleBadgeWanted(resumed, uiVisible, anyBadgeEnabled.value)
        val chatWanted = chatActive && rumbleChatEnabled.value
        // Chooses an action from four facts: whether the URL is blank, whether anything needs the
        // poll, whether a job is running, and whether that job polls the current URL.
        when (rumblePollAction(
            currentUrl.isBlank(),
            badgeWanted || chatWanted,
            statusPollJob?.isActive == true,
            polledUrl == currentUrl,
        )) {
            // Drops every piece of poll and chat state; setting historyPending means the first
            // batch after a later restart is treated as history.
            RumblePollAction.CLEAR_AND_STOP -> {
                statusPollJob?.cancel()
                statusPollJob = null
                polledUrl = null
                _channelStatus.value = ChannelStatus.Unknown
                _messages.value = emptyList()
                seenGiftIds = linkedSetOf()
                historyPending = true
                _chatStatus.value = ChatStatus.Disabled
            }
            // Stops fetching but keeps the last status and messages; clearing polledUrl forces the
            // next reconcile that needs the poll to restart.
            RumblePollAction.STOP -> {
                statusPollJob?.cancel()
                statusPollJob = null
                polledUrl = null
            }
            RumblePollAction.LEAVE -> Unit
            // Cancels any old job before launching, so two loops never poll at once; recording
            // polledUrl lets later reconciles for the same URL leave the job running.
            RumblePollAction.RESTART -> {
                statusPollJob?.cancel()
                polledUrl = currentUrl
                historyPending = true
                statusPollJob = viewModelScope.launch { pollLoop(currentUrl) }
            }
        }
    }

    /** One page fetch feeds both the channel status badge and the chat. */
    private suspend fun pollLoop(url: String) {
        // These counters are local, so each restart begins with no failure streak and no live
        // state.
        var statusFailures = 0
        var chatFailures = 0
        var failureKind: RumbleFailureKind? = null
        var wasLive = false
        while (currentCoroutineContext().isActive) {
            val fetch = fetchBody(url)
            val html = fetch.body
            // If the URL changed since launch, this pass writes nothing, but the loop still waits
            // out the interval until cancellation stops it.
            if (url == currentUrl) {
                val status = html?.let { withContext(Dispatchers.Default) { parseRumbleStatus(it) } }
                val chat: RumbleChatWindow? = html?.let { withContext(Dispatchers.Default) { WindowParser(it)() } }
                // A fetch without an HTTP code counts as an UNKNOWN failure kind.
                val fetchError = fetch.httpCode?.let(::rumbleFailureKindForHttpCode) ?: RumbleFailureKind.UNKNOWN
                failureKind = accumulatedRumbleFailureKind(failureKind, fetchError)
                val poll = rumbleChatStatusWithUnavailable(
                    _chatStatus.value,
                    chat?.isLive != null,
                    chatFailures,
                    STATUS_FAIL_DECAY,
                    failureKind,
                )
                chatFailures = poll.failureStreak
                // Once the chat failure streak resets, the accumulated kind is forgotten, so the
                // next failure starts a new accumulation.
                if (poll.failureStreak == 0) failureKind = null
                _chatStatus.value = poll.status
                if (status != null) {
                    _channelStatus.value = status
                    statusFailures = 0
                } else {
                    statusFailures++
                    // With chat open, a few misses are tolerated before the
                    // badge falls back to unknown.
                    if (statusFailures >= (if (chatActive && rumbleChatEnabled.value) STATUS_FAIL_DECAY else 1)) {
                        _channelStatus.value = ChannelStatus.Unknown
                    }
                }
                if (chat != null) {
                    val chatMessages = chat.messages
                    val live = chat.isLive
                    // True only on a not-live to live transition; a null isLive leaves wasLive as
                    // it was.
                    val wentLive = !wasLive && live == true
                    if (live != null) wasLive = live
                    if (chatActive && rumbleChatEnabled.value) {
                        // historyPending is used by one batch only and then cleared, whether or
                        // not that batch yields messages.
                        val applyHistory = historyPending
                        historyPending = false
                        val fresh = filterRumbleGifts(chatMessages, seenGiftIds, wentLive || applyHistory, 1000)
                        if (fresh.isNotEmpty()) {
                            // A divider marks only the batch loaded as history.
                            val divider = if (applyHistory) {
                                listOf(rumbleHistoryDivider(fresh))
                            } else {
                                emptyList()
                            }
                            // distinctBy keeps the first occurrence, so an existing message wins
                            // over a refetched one with the same id; the list is then sorted and
                            // capped at 120.
                            _messages.update { current ->
                                capChatRetention(
                                    (current + fresh + divider).distinctBy { it.id }.sortedWith(EpochMsComparator()),
                                    MAX_MESSAGES,
                                )
                            }
                            // The journal receives only the fresh messages, never the divider.
                            chatMessageJournal.append(ChatPlatform.RUMBLE, url, fresh)
                        }
                    }
                }
            }
            // Example: while waiting out a 60,000 ms badge interval, if chat becomes active at
            // elapsed 20,000 the interval drops to 5,000 and the next check breaks out at once.
            var elapsed = 0L
            while (currentCoroutineContext().isActive) {
                // Waking in short slices re-reads the interval each tick, so a
                // change of chat state takes effect within one slice.
                val interval = rumbleStatusPollIntervalMs(
                    chatActive && rumbleChatEnabled.value,
                    STATUS_POLL_INTERVAL_MS,
                    BADGE_POLL_INTERVAL_MS,
                )
                if (elapsed >= interval) break
                // The last slice is shortened so the total wait equals the interval rather than
                // overshooting it.
                val slice = minOf(POLL_WAKE_SLICE_MS, interval - elapsed)
                delay(slice)
                elapsed += slice
            }
        }
    }

    /**
     * The sequence number keeps each divider's id unique, so distinctBy never merges two dividers.
     * Its epochMs is the newest timestamp in the batch, or null if no message in the batch has
     * one.
     */
    private fun rumbleHistoryDivider(existing: List<ChatMessage>) = ChatMessage(
        id = "rumble-history-divider-${historyDividerSeq++}",
        sender = "",
        content = "loaded from history",
        colorHex = null,
        epochMs = existing.mapNotNull { it.epochMs }.maxOrNull(),
        platform = ChatPlatform.RUMBLE,
        isDivider = true,
    )

    /**
     * Carries the page body and the HTTP code when either is available; pollLoop treats a null
     * body as a failed parse and a null code as UNKNOWN.
     */
    internal data class RumbleFetch(
        val body: String?,
        val httpCode: Int?,
    )

    /**
     * Runs the blocking network fetch on the IO dispatcher so it stays off the main thread.
     */
    private suspend fun fetchBody(url: String): RumbleFetch = withContext(Dispatchers.IO) {
        BodyFetcher(this@RumbleStatusViewModel)(url)
    }

    /**
     * Cancels the poll job before releasing the client, so no loop keeps issuing requests through
     * it.
     */
    override fun onCleared() {
        super.onCleared()
        statusPollJob?.cancel()
        client.shutdownOffMainThread()
    }

    /**
     * Interval, retention and failure-tolerance settings shared by pollLoop, buildBadge and the
     * badge flow.
     */
    internal companion object {
        const val MARKER = "R"
        const val MAX_MESSAGES = 120
        const val STATUS_POLL_INTERVAL_MS = 5_000L
        const val BADGE_POLL_INTERVAL_MS = 60_000L
        const val STATUS_FAIL_DECAY = 3
        const val POLL_WAKE_SLICE_MS = 1_000L
        const val UPTIME_TICK_MS = 1_000L
    }
}
