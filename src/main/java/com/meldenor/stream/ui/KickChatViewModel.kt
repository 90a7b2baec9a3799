package com.meldenor.stream.ui

import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatRemoval
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_PROBE_URL
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_URL
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.chat.applyChatRemoval
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.KICK_API_BASE_URL
import com.meldenor.stream.core.chatclient.KICK_PUSHER_URL
import com.meldenor.stream.core.chatclient.KickChatConnector
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.platform.buildChannelBadge
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import okhttp3.OkHttpClient

/**
 * Kick chat, channel status and badge. [kickApiBaseUrl] (channel and history REST),
 * [kickPusherUrl] (chat socket) and the 7TV EventAPI urls (name paints) default to the real
 * endpoints.
 */
@HiltViewModel
class KickChatViewModel internal constructor(
    private val store: AppSettingsStore,
    internal val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
    internal val chatMessageJournal: ChatMessageJournal,
    internal val kickApiBaseUrl: String,
    kickPusherUrl: String,
    sevenTvEventApiUrl: String,
    sevenTvProbeUrl: String,
) : ReconnectFencedChatViewModel(MutableStateFlow(emptyList()), MutableStateFlow(ChatStatus.Disabled)) {

    @Inject
    constructor(
        store: AppSettingsStore,
        thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
        chatMessageJournal: ChatMessageJournal,
    ) : this(
        store, thirdPartyEmoteFetcher, chatMessageJournal, KICK_API_BASE_URL, KICK_PUSHER_URL,
        SEVENTV_EVENTAPI_URL, SEVENTV_EVENTAPI_PROBE_URL,
    )

    /** Long-lived socket client: pings keep the connection alive, reads never time out. */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /** HTTP client for REST requests; `callTimeout` bounds the whole fetch. */
    internal val restClient = wsClient.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The connector shares the socket client, and sender names are capped with the same MAX_NAME
     * used here.
     */
    internal val connector =
        KickChatConnector(wsClient, true, StoreKickIdCache(store), MAX_NAME, kickApiBaseUrl, kickPusherUrl)

    /** The channel's 7TV name paints, followed on the socket client while connected. */
    private val sevenTvPaints = SevenTvPaints(wsClient, sevenTvEventApiUrl, sevenTvProbeUrl, "KICK")

    /** The connected channel's id, from the connection's ChannelId event; keys the 7TV paints. */
    internal val channelId = MutableStateFlow<String?>(null)

    /** Third-party emotes keyed by code. The raw journaled history is re-rendered against this
     *  map (see [messages]), so an emote-set change also applies to restored lines. */
    internal val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())
    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()

    /**
     * This re-emits whenever live lines, the journal or the emote map changes. Journaled history
     * therefore picks up a new emote set as well.
     */
    val messages: StateFlow<List<ChatMessage>> =
        combine(connectMessages, chatMessageJournal.messages(ChatPlatform.KICK), thirdPartyEmotes, sevenTvPaints.styles) { raw, journal, emotes, paints ->
            withThirdPartyEmotesCached(journalMerge(journal, raw), emotes, thirdPartyEmoteCache).withSevenTvPaints(paints)
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val status: StateFlow<ChatStatus> = connectStatus.asStateFlow()

    /** Latest polled channel status. */
    internal val _channelStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Unknown)

    /**
     * This is blank until the store emits, so the badge stays null until then.
     */
    val slug: StateFlow<String> = store.kickSlug.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val textSize: StateFlow<ChatTextSize> =
        store.chatTextSize.stateIn(viewModelScope, SharingStarted.Eagerly, ChatTextSize.MEDIUM)
    val emoteImages: StateFlow<Boolean> =
        store.emoteImagesEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsEnabled: StateFlow<Boolean> =
        store.chatTtsEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsSkipEmotes: StateFlow<Boolean> =
        store.chatTtsSkipEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsSkipBots: StateFlow<Boolean> =
        store.chatTtsSkipBots.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsAnnounceSender: StateFlow<Boolean> =
        store.chatTtsAnnounceSender.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val backgroundChatKeepAliveEnabled: StateFlow<Boolean> =
        store.backgroundChatKeepAliveEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatHideEmotes: StateFlow<Boolean> =
        store.chatHideEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatThirdPartyEmotes: StateFlow<Boolean> =
        store.chatThirdPartyEmotes.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatHideBots: StateFlow<Boolean> =
        store.chatHideBots.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatHideCommands: StateFlow<Boolean> =
        store.chatHideCommands.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatHideDeleted: StateFlow<Boolean> =
        store.chatHideDeleted.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsSkipCommands: StateFlow<Boolean> =
        store.chatTtsSkipCommands.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatHideEmojis: StateFlow<Boolean> =
        store.chatHideEmojis.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsSkipEmojis: StateFlow<Boolean> =
        store.chatTtsSkipEmojis.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatCascadeAnimation: StateFlow<Boolean> =
        store.chatCascadeAnimation.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatOverlayHeightFraction: StateFlow<Float> =
        store.chatOverlayHeightFraction.stateIn(viewModelScope, SharingStarted.Eagerly, 1f)
    val chatOverlayWidthDp: StateFlow<Float> =
        store.chatOverlayWidthDp.stateIn(viewModelScope, SharingStarted.Eagerly, 340f)
    val chatTimestamps: StateFlow<Boolean> =
        store.chatTimestamps.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val chatTtsVoiceName: StateFlow<String> =
        store.chatTtsVoiceName.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val chatTtsRandomVoice: StateFlow<Boolean> =
        store.chatTtsRandomVoice.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val chatTtsBannedWords: StateFlow<Set<String>> =
        store.chatTtsBannedWords.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val chatTtsMatchAction: StateFlow<TtsMatchAction> =
        store.chatTtsMatchAction.stateIn(viewModelScope, SharingStarted.Eagerly, TtsMatchAction.SKIP_MESSAGE)
    val chatTtsAsteriskAsMatch: StateFlow<Boolean> =
        store.chatTtsAsteriskAsMatch.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val showViewerCount: StateFlow<Boolean> =
        store.kickShowViewerCount.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showUptime: StateFlow<Boolean> =
        store.kickShowUptime.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showFollowers: StateFlow<Boolean> =
        store.kickShowFollowers.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val showChatBadges: StateFlow<Boolean> =
        store.chatShowBadges.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** True while any of Kick's viewer/uptime/followers badge parts is enabled. */
    private val anyBadgeEnabled: StateFlow<Boolean> =
        combine(store.kickShowViewerCount, store.kickShowUptime, store.kickShowFollowers, AnyBadgeEnabled::invoke)
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The channel badge line shown over the video, or null when nothing is rendered. While the
     * channel is live with the uptime part on, it is re-rendered every tick so the uptime keeps
     * counting between polls (see [emitBadge]).
     */
    val channelBadge: StateFlow<String?> =
        combine(
            slug,
            _channelStatus,
            showViewerCount,
            showUptime,
            showFollowers,
            BadgeInputsFactory::invoke,
        )
            // transformLatest cancels a ticking badge when the inputs change, or five seconds
            // after the last subscriber leaves.
            .transformLatest<BadgeInputs, String?> { inp -> emitBadge(this, inp) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Current slug; the target of the connection and of the channel-status poll. */
    internal var currentSlug: String = ""

    /** Whether the UI is actually visible; off-screen, the channel-status poll stops. */
    private var uiVisible = true

    /** One-shot per connection: armed on reconfigure, consumed by [maybeBackfill]. */
    private var historyPending = false

    /** Removals seen on the current connection, replayed onto backfilled history before it is
     *  merged. Bounded at [MAX_PENDING_REMOVALS] (oldest first out). */
    internal val pendingRemovals = ArrayDeque<ChatRemoval>()

    init {
        viewModelScope.launch {
            // A slug change retargets the journal, reconnects and can start, restart or stop the
            // status poll.
            store.kickSlug.collect(ChannelSlugCollector(this@KickChatViewModel))
        }
        viewModelScope.launch {
            // Toggling any badge part can start or stop the poll. The first value is false until
            // the store emits.
            anyBadgeEnabled.collect { reconcileStatusPoll() }
        }
        viewModelScope.launch {
            // distinctUntilChanged avoids refetching for an identical pair. collectLatest cancels
            // a fetch in flight when the slug or toggle changes, so a stale set never overwrites a
            // newer one.
            combine(slug, chatThirdPartyEmotes) { s, enabled -> s to enabled }
                .distinctUntilChanged()
                .collectLatest { pair -> ThirdPartyEmotesLoader(this@KickChatViewModel).invoke(pair) }
        }
    }

    /** Whether the host screen is resumed; gates the channel-status poll. */
    private var resumed: Boolean = false
    fun setResumed(isResumed: Boolean) {
        // Repeated calls with the same value do not reconcile the poll again.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcileStatusPoll()
    }

    fun setUiVisible(visible: Boolean) {
        // Repeated calls with the same value do not reconcile the poll again.
        if (uiVisible == visible) return
        uiVisible = visible
        reconcileStatusPoll()
    }

    /** The single owner of the channel-status poll schedule: polls only while a slug is set and
     *  [kickStatusPollWanted] allows it; stopped otherwise. */
    private var statusPollJob: Job? = null
    private var polledSlug: String? = null

    internal fun reconcileStatusPoll() {
        if (currentSlug.isBlank()) {
            statusPollJob?.cancel()
            statusPollJob = null
            polledSlug = null
            _channelStatus.value = ChannelStatus.Unknown
            return
        }
        // When polling is not wanted, the last known status is kept. Only a blank slug resets it
        // to Unknown.
        if (!kickStatusPollWanted(resumed, uiVisible, anyBadgeEnabled.value)) {
            statusPollJob?.cancel()
            statusPollJob = null
            polledSlug = null
            return
        }
        // If a live job is already polling this slug, it is left running so its interval is not
        // restarted.
        if (statusPollJob?.isActive == true && polledSlug == currentSlug) return
        statusPollJob?.cancel()
        // polledSlug is set with the new job, so the check above recognises it on the next
        // reconcile.
        polledSlug = currentSlug
        statusPollJob = viewModelScope.launch {
            channelStatusLoop(currentSlug)
        }
    }

    private suspend fun channelStatusLoop(slug: String) {
        var misses = 0
        // The loop ends when the job is cancelled. Cancellation during the delay also ends it at
        // once.
        while (coroutineContext.isActive) {
            val status = fetchChannelStatus(slug)
            // Results for a slug that is no longer current are dropped, and they do not count as
            // misses. With a 60 s interval and a decay of 3, failures at 0 s, 60 s and 120 s reset
            // the status at 120 s.
            if (slug == currentSlug) {
                if (status != null) {
                    _channelStatus.value = status
                    // Any success restarts the consecutive-miss count.
                    misses = 0
                } else if (++misses >= STATUS_FAIL_DECAY) {
                    // A few consecutive misses (not a single blip) reset the status to Unknown.
                    _channelStatus.value = ChannelStatus.Unknown
                }
            }
            delay(STATUS_POLL_INTERVAL_MS)
        }
    }

    /** Fetches the channel status for [slug] on the IO dispatcher. */
    private suspend fun fetchChannelStatus(slug: String): ChannelStatus? =
        ChannelStatusFetcher(slug, this).invoke()

    /**
     * The setters write to the store and return at once. The matching StateFlows update when the
     * store emits.
     */
    fun setTextSize(size: ChatTextSize) { viewModelScope.launch { store.setChatTextSize(size) } }
    fun setEmoteImages(enabled: Boolean) { viewModelScope.launch { store.setEmoteImagesEnabled(enabled) } }
    fun setChatTtsEnabled(enabled: Boolean) { viewModelScope.launch { store.setChatTtsEnabled(enabled) } }
    fun setChatTtsSkipEmotes(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipEmotes(skip) } }
    fun setChatTtsSkipBots(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipBots(skip) } }
    fun setChatTtsAnnounceSender(announce: Boolean) { viewModelScope.launch { store.setChatTtsAnnounceSender(announce) } }
    fun setBackgroundChatKeepAliveEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setBackgroundChatKeepAliveEnabled(enabled) }
    }
    fun setChatHideEmotes(hide: Boolean) { viewModelScope.launch { store.setChatHideEmotes(hide) } }
    fun setChatThirdPartyEmotes(enabled: Boolean) { viewModelScope.launch { store.setChatThirdPartyEmotes(enabled) } }
    fun setChatHideBots(hide: Boolean) { viewModelScope.launch { store.setChatHideBots(hide) } }
    fun setChatHideCommands(hide: Boolean) { viewModelScope.launch { store.setChatHideCommands(hide) } }
    fun setChatHideDeleted(hide: Boolean) { viewModelScope.launch { store.setChatHideDeleted(hide) } }
    fun setChatTtsSkipCommands(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipCommands(skip) } }
    fun setChatHideEmojis(hide: Boolean) { viewModelScope.launch { store.setChatHideEmojis(hide) } }
    fun setChatTtsSkipEmojis(skip: Boolean) { viewModelScope.launch { store.setChatTtsSkipEmojis(skip) } }
    fun setChatCascadeAnimation(enabled: Boolean) { viewModelScope.launch { store.setChatCascadeAnimation(enabled) } }
    fun setChatOverlayHeightFraction(fraction: Float) { viewModelScope.launch { store.setChatOverlayHeightFraction(fraction) } }
    fun setChatOverlayWidthDp(widthDp: Float) { viewModelScope.launch { store.setChatOverlayWidthDp(widthDp) } }
    fun setChatTimestamps(enabled: Boolean) { viewModelScope.launch { store.setChatTimestamps(enabled) } }
    fun setChatTtsVoiceName(name: String) { viewModelScope.launch { store.setChatTtsVoiceName(name) } }
    fun setChatTtsRandomVoice(random: Boolean) { viewModelScope.launch { store.setChatTtsRandomVoice(random) } }
    fun setChatTtsBannedWords(words: Set<String>) { viewModelScope.launch { store.setChatTtsBannedWords(words) } }
    fun setChatTtsMatchAction(action: TtsMatchAction) { viewModelScope.launch { store.setChatTtsMatchAction(action) } }
    fun setChatTtsAsteriskAsMatch(enabled: Boolean) { viewModelScope.launch { store.setChatTtsAsteriskAsMatch(enabled) } }
    fun setShowViewerCount(enabled: Boolean) { viewModelScope.launch { store.setKickShowViewerCount(enabled) } }
    fun setShowUptime(enabled: Boolean) { viewModelScope.launch { store.setKickShowUptime(enabled) } }
    fun setShowFollowers(enabled: Boolean) { viewModelScope.launch { store.setKickShowFollowers(enabled) } }
    fun setShowChatBadges(enabled: Boolean) { viewModelScope.launch { store.setChatShowBadges(enabled) } }

    /**
     * The wall clock is read on each call, so every tick re-derives uptime from the polled status.
     */
    internal fun buildBadge(inp: BadgeInputs): String? = buildChannelBadge(
        inp.status,
        inp.viewers,
        inp.uptime,
        System.currentTimeMillis(),
        MARKER,
        showFollowers = inp.followers,
    )

    internal data class BadgeInputs(
        val slug: String,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
        val followers: Boolean,
    )

    /**
     * The slug is trimmed before it is stored. Padded input equal to the current slug is then
     * ignored by the kickSlug collector.
     */
    fun setSlug(value: String) {
        viewModelScope.launch { store.setKickSlug(value.trim()) }
    }

    override val currentTarget: String
        get() = currentSlug

    override fun onReconfigure() {
        // Arm the one-shot recent-messages backfill for this connection.
        historyPending = true
        // Removals from the previous connection must not be replayed onto the next connection's
        // backfill.
        pendingRemovals.clear()
        // The paints wait for the next connection's own channel id.
        channelId.value = null
    }

    override suspend fun runConnection(target: String, gen: Int) {
        coroutineScope {
            // The backfill runs in this connection's scope, beside the collector, so it never
            // blocks incoming events and is cancelled when the connection ends. The 7TV paints run
            // there too, for the channel id the connection resolves.
            launch { sevenTvPaints.follow(channelId) }
            connector.connect(target, resumeState(), ladderUpdateHandler(gen))
                .collect(ChatEventCollector(this@KickChatViewModel, gen, target, this))
        }
    }

    /**
     * Append Kick [messages] for [target] to the in-memory buffer and the durable journal. The
     * buffer is deduplicated by [ChatMessage.id] and capped at [MAX_MESSAGES].
     */
    internal fun appendMessages(target: String, messages: List<ChatMessage>) {
        // An empty batch touches neither the buffer nor the journal.
        if (messages.isEmpty()) return
        // Cap each inbound sender name at [MAX_NAME] before it enters the shared buffer.
        val capped = messages.map { it.capSenderName(MAX_NAME) }
        // distinctBy keeps the first occurrence, so an id already in the buffer keeps its earlier
        // copy. The appended duplicate is dropped.
        connectMessages.update { current ->
            capChatRetention((current + capped).distinctBy { it.id }, MAX_MESSAGES)
        }
        chatMessageJournal.append(ChatPlatform.KICK, target, capped)
    }

    /**
     * One-shot recent-messages backfill. History lines the live buffer doesn't already hold are
     * merged in front of it, behind a divider line. Dedup is by [ChatMessage.id].
     */
    internal suspend fun maybeBackfill(
        slug: String,
        resolvedChannelId: String,
        resolvedTiers: List<SubscriberBadgeTier>,
        gen: Int,
    ) {
        if (!isCurrentGeneration(gen)) return
        if (!historyPending) return
        // The flag is cleared before the fetch suspends. Backfills launched by later Messages
        // events return at the check above, and an empty or failed fetch is not retried on this
        // connection.
        historyPending = false
        val history = connector.fetchRecentHistory(resolvedChannelId, resolvedTiers)
        // With no history there is nothing to merge, so no divider is added and nothing is
        // journaled.
        if (history.isEmpty()) return
        // Track the persisted slice so the journal write persists only lines actually merged below.
        var persisted: List<ChatMessage> = emptyList()
        // Removals that arrived while the fetch was in flight are replayed onto the history first.
        // If the generation flipped during the fetch (reconfigure mid-flight),
        // the buffer is left untouched rather than bleeding the old channel's
        // history into the new channel's buffer.
        connectMessages.update { current ->
            if (!isCurrentGeneration(gen)) return@update current
            // Ids already in the live buffer are excluded, so backfill only adds lines the socket
            // did not deliver.
            val existingIds = current.mapTo(HashSet()) { it.id }
            var missed = history
                .filter { it.id !in existingIds }
                .map { it.capSenderName(MAX_NAME) }
            // Removals are replayed in arrival order, so lines deleted while the fetch was in
            // flight never reappear through the backfill.
            for (removal in pendingRemovals) {
                missed = applyChatRemoval(missed, removal)
            }
            // The update lambda can run more than once if another writer changes the buffer
            // concurrently, so persisted always ends up as the slice from the run that was
            // committed.
            persisted = missed
            // The divider sits between history and live lines, and it is added even when every
            // history line was already buffered. distinctBy keeps the first copy of an id, then
            // retention caps the list at MAX_MESSAGES.
            val merged = missed + historyDivider(missed) + current
            capChatRetention(merged.distinctBy { it.id }, MAX_MESSAGES)
        }
        // Journal the merged slice so the persisted log carries the same lines as the buffer.
        if (persisted.isNotEmpty()) {
            // This is empty when the generation changed mid-fetch or every history line was
            // already present. In that case nothing is journaled.
            chatMessageJournal.append(ChatPlatform.KICK, slug, persisted)
        }
    }

    /** Synthetic divider line written by [maybeBackfill] between the backfilled history and the
     *  live buffer. The id carries a per-call counter so list keys stay unique. */
    private val dividerSeq = AtomicLong()
    /**
     * The divider has an empty sender and is marked as a divider. It carries the newest time in
     * [history], so the time-sorted merge places it right after those lines. The counter keeps
     * each divider's id distinct across backfills.
     */
    private fun historyDivider(history: List<ChatMessage>): ChatMessage = ChatMessage(
        id = "kick-history-divider-${dividerSeq.getAndIncrement()}",
        sender = "",
        content = "loaded from history",
        colorHex = null,
        epochMs = history.mapNotNull { it.epochMs }.maxOrNull(),
        platform = ChatPlatform.KICK,
        isDivider = true,
    )

    override fun onCleared() {
        super.onCleared()
        // Release the socket client once the connection and poll jobs wind down, bounded by a grace period.
        wsClient.shutdownAfter(listOfNotNull(connectJob, statusPollJob), 20_000L)
    }

    internal companion object {
        const val TAG = "KickChat"
        /**
         * The live buffer and each merge are capped at this many lines.
         */
        const val MAX_MESSAGES = 120
        // Sender display names are capped at this length before entering the buffer.
        const val MAX_NAME = 40
        const val MARKER = "K"

        /** Removals kept for the one-shot backfill fetch while it is in flight. */
        const val MAX_PENDING_REMOVALS = 64

        /** Poll the channel endpoint this often while the badge is wanted ([kickStatusPollWanted]). */
        const val STATUS_POLL_INTERVAL_MS = 60_000L

        /** Consecutive failed polls before the status resets (one miss = keep the last state). */
        const val STATUS_FAIL_DECAY = 3

        /** The uptime tick: re-renders the badge between polls so the readout keeps counting. */
        const val UPTIME_TICK_MS = 1_000L

        /** Browser `User-Agent` for REST requests. */
        const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    }
}
