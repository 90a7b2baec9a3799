package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_PROBE_URL
import com.meldenor.stream.core.chat.SEVENTV_EVENTAPI_URL
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.YouTubeBackoffClass
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.extractYouTubeVideoId
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import com.meldenor.stream.core.chat.nextRumbleChatStatus
import com.meldenor.stream.core.chat.normalizeYouTubeHandle
import com.meldenor.stream.core.chat.parseYouTubeChat
import com.meldenor.stream.core.chat.parseYouTubeVideoInfo
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chat.youTubeBackoffClass
import com.meldenor.stream.core.chat.youTubeChatErrorReason
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.core.platform.HttpResponse
import com.meldenor.stream.core.platform.YouTubeHandleResolveResult
import com.meldenor.stream.core.platform.resolveYouTubeHandleToLiveVideo
import com.meldenor.stream.net.readBoundedLogged
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** What [youTubePollAction] tells the poll owner to do. */
internal enum class YouTubePollAction { CLEAR_AND_STOP, STOP, LEAVE, RESTART }

/**
 * Decide the YouTube-poll action from a snapshot of the inputs that drive it.
 *
 * An empty config clears and stops, an unwanted poll stops, an active poll of the
 * same config is left alone, and anything else restarts.
 */
internal fun youTubePollAction(
    configEmpty: Boolean,
    wanted: Boolean,
    pollActive: Boolean,
    samePolledConfig: Boolean,
): YouTubePollAction = when {
    // This is checked first, so an empty config clears and stops even while polling is wanted.
    configEmpty -> YouTubePollAction.CLEAR_AND_STOP
    !wanted -> YouTubePollAction.STOP
    // Both conditions must hold. An inactive poll of the same config still restarts.
    pollActive && samePolledConfig -> YouTubePollAction.LEAVE
    else -> YouTubePollAction.RESTART
}

/**
 * Map a failed YouTube chat poll to the gap to wait before retrying.
 *
 * Quota errors back off to [quotaBackoffMs], other API errors to [errorBackoffMs],
 * and transient errors use [transientBackoffMs].
 */
internal fun backoffFor(
    body: String?,
    base: Long,
    consecutiveFailures: Int,
    quotaBackoffMs: Long,
    errorBackoffMs: Long,
    escalateAfter: Int,
    settled: Long,
): Long = when (youTubeBackoffClass(body?.let { youTubeChatErrorReason(it) })) {
    YouTubeBackoffClass.QUOTA -> quotaBackoffMs
    YouTubeBackoffClass.OTHER_ERROR -> errorBackoffMs
    // Only transient failures look at the failure count. With escalateAfter = 3, failures 1 and 2
    // wait base, and 3 onward wait settled.
    YouTubeBackoffClass.TRANSIENT ->
        transientBackoffMs(consecutiveFailures, base, escalateAfter, settled)
}

/** Transient errors stay at [base] until they persist past [escalateAfter], then use [settled]. */
internal fun transientBackoffMs(
    consecutiveFailures: Int,
    base: Long,
    escalateAfter: Int,
    settled: Long,
): Long = if (consecutiveFailures >= escalateAfter) settled else base

/**
 * YouTube live-chat viewer for the in-app chat tab. It resolves the live video's
 * `activeLiveChatId` via `videos.list` ([YouTubeVideoInfoClient]) — first resolving a channel
 * handle to its live video when no video id is configured — then long-polls `liveChat/messages`
 * at the cadence YouTube returns in `pollingIntervalMillis`. Parsing and error classification live
 * in [com.meldenor.stream.core.chat]; this class turns them into flows and stops polling when the
 * chat tab is inactive or YouTube chat is disabled. The channel's 7TV name paints are followed
 * beside the poll, on the EventAPI urls that default to 7TV's.
 */
@HiltViewModel
class YouTubeChatViewModel internal constructor(
    private val store: AppSettingsStore,
    /** Fetches the global and channel 7TV / BTTV / FFZ emote sets for YouTube chat. */
    private val thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
    private val videoInfoClient: YouTubeVideoInfoClient,
    /** Recent-chat journal: each polled page is appended here and read back via the merge at [messages]. */
    private val chatMessageJournal: ChatMessageJournal,
    sevenTvEventApiUrl: String,
    sevenTvProbeUrl: String,
) : ViewModel() {

    @Inject
    constructor(
        store: AppSettingsStore,
        thirdPartyEmoteFetcher: ThirdPartyEmoteFetcher,
        videoInfoClient: YouTubeVideoInfoClient,
        chatMessageJournal: ChatMessageJournal,
    ) : this(store, thirdPartyEmoteFetcher, videoInfoClient, chatMessageJournal, SEVENTV_EVENTAPI_URL, SEVENTV_EVENTAPI_PROBE_URL)

    /** Long-lived socket client of the 7TV paints: pings keep it alive, reads never time out. */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /** The channel's 7TV name paints, keyed by the resolved channel id. */
    private val sevenTvPaints = SevenTvPaints(wsClient, sevenTvEventApiUrl, sevenTvProbeUrl, "YOUTUBE")

    /** The polled chat window; the journaled chat is merged in at [messages]. */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())

    /** The fetched third-party emote map enriching a message's plain-text words. */
    private val thirdPartyEmotes = MutableStateFlow<Map<String, ThirdPartyEmote>>(emptyMap())

    /** Cache used by [withThirdPartyEmotesCached] so unchanged messages are not re-scanned. */
    private val thirdPartyEmoteCache = ThirdPartyEmoteCache()

    /** The rendered stream: polled + journaled chat, emote-enriched by the fetched third-party set
     *  as it is read out (derived, never stored). */
    val messages: StateFlow<List<ChatMessage>> =
        // Merge the in-memory polled window with the journaled YouTube chat, then apply emotes.
        combine(_messages, chatMessageJournal.messages(ChatPlatform.YOUTUBE), thirdPartyEmotes, sevenTvPaints.styles) { polled, retained, emotes, paints ->
            withThirdPartyEmotesCached(journalMerge(retained, polled), emotes, thirdPartyEmoteCache).withSevenTvPaints(paints)
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts Disabled; only reconcile() and the poll loop change it.
     */
    private val _chatStatus = MutableStateFlow<ChatStatus>(ChatStatus.Disabled)
    val chatStatus: StateFlow<ChatStatus> = _chatStatus.asStateFlow()

    /**
     * The resolved live video's channel id, captured from the same `videos.list` call that resolves
     * `activeLiveChatId`. It keys the channel-scoped third-party emote fetch and stays null until a
     * real id resolves.
     */
    private val _channelId = MutableStateFlow<String?>(null)

    /** Configured API key / video URL, persisted via the settings store. */
    val apiKey: StateFlow<String> = store.youtubeApiKey.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val videoUrl: StateFlow<String> = store.youtubeVideoUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Optional channel handle. When no video id is configured, the poll loop resolves it to the
     * channel's current live video via [resolveYouTubeHandleToLiveVideo].
     */
    val channelHandle: StateFlow<String> = store.youtubeChannelHandle.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * User opt-in for YouTube live chat. While false no poll runs and [reconcile] stops any
     * in-flight poll.
     */
    val youtubeChatEnabled: StateFlow<Boolean> =
        store.youtubeChatEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Whether the API key and a target (video id or channel handle) are both present.
     */
    val configured: StateFlow<Boolean> =
        combine(store.youtubeApiKey, store.youtubeVideoUrl, store.youtubeChannelHandle) { key, url, handle ->
            key.isNotBlank() && (extractYouTubeVideoId(url) != null || normalizeYouTubeHandle(handle) != null)
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var pollJob: Job? = null

    /** The config the live [pollJob] was started with, to tell a config change from a restart of
     *  the same target. */
    private var polledConfig: String? = null

    /** Whether the chat tab showing YouTube is active. */
    private var chatActive: Boolean = false

    /** Current `"$apiKey|$idOrHandle"` config key the loop is keyed on (for change detection). */
    private var currentConfig: String = ""

    /**
     * True until the first merged page of the current active block; that page gets a history
     * divider.
     */
    private var historyPending: Boolean = true

    /** Counter keeping history-divider ids unique. */
    private var historyDividerSeq: Int = 0

    /** Consecutive failures for the current config; drives the backoff and the shown status. */
    private var fetchFailures: Int = 0

    /** [HttpClient] for the handle resolve, backed by [client]; a transport failure yields null. */
    private val handleHttpClient: HttpClient = object : HttpClient {
        // Any thrown failure becomes null, which the resolver sees as a transport failure.
        override suspend fun get(url: String, headers: Map<String, String>): HttpResponse? = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
                client.newCall(req).execute().use { resp ->
                    HttpResponse(resp.code, resp.body.readBoundedLogged("YouTube"))
                }
            }.getOrNull()
        }
    }

    /**
     * handleHttpClient reads this only when a request runs, and it is assigned before the init
     * block can start a poll. callTimeout bounds the whole call, body read included, to 15 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    init {
        // Re-key the poll loop whenever the key, the video id extracted from [videoUrl], the
        // normalized handle from [channelHandle] or the opt-in changes. A rebuilt config key
        // ("apiKey|idOrHandle") makes [reconcile] restart against the new target.
        viewModelScope.launch {
            // Empty when the key is blank or neither a video id nor a valid handle is present.
            combine(
                store.youtubeApiKey,
                store.youtubeVideoUrl,
                store.youtubeChannelHandle,
                store.youtubeChatEnabled,
            ) { key, url, handle, _ ->
                if (key.isBlank()) return@combine ""
                // A video id takes precedence; the handle is used only when the URL yields no id.
                val videoId = extractYouTubeVideoId(url)
                if (videoId != null) return@combine "$key|$videoId"
                val canonicalHandle = normalizeYouTubeHandle(handle) ?: return@combine ""
                "$key|$canonicalHandle"
            }.distinctUntilChanged().collect { key ->
                currentConfig = key
                // Tell the journal which chat this stream now serves.
                chatMessageJournal.reportTarget(ChatPlatform.YOUTUBE, key)
                reconcile()
            }
        }
        // When the opt-in flips off, drop the polled and journaled chat; reconcile() then stops
        // any in-flight poll, or resumes polling when it flips back on.
        viewModelScope.launch {
            // The config key in init ignores the opt-in, so after distinctUntilChanged an opt-in
            // flip reaches reconcile() only through this collector.
            youtubeChatEnabled.collect { enabled ->
                if (!enabled) {
                    // Disabling wipes both the in-memory window and the journal, and the next
                    // active block gets a history divider again.
                    _messages.value = emptyList()
                    chatMessageJournal.clear(ChatPlatform.YOUTUBE)
                    historyPending = true
                }
                reconcile()
            }
        }
        // Fetch the third-party emote sets (global, plus the channel's once its id is known) while
        // YouTube chat is configured, enabled and the emote setting is on. Every gate change clears
        // the current set first; collectLatest cancels a fetch that is still running.
        viewModelScope.launch {
            combine(
                configured,
                youtubeChatEnabled,
                store.chatThirdPartyEmotes,
                _channelId,
            ) { hasKey, chatOn, enabled, channelId ->
                ThirdPartyEmoteGate(hasKey, chatOn, enabled, channelId)
            }.distinctUntilChanged()
                .collectLatest { (hasKey, chatOn, enabled, channelId) ->
                    thirdPartyEmotes.value = emptyMap()
                    // A gate that is off leaves the map empty, as set just above.
                    if (!enabled || !hasKey || !chatOn) return@collectLatest
                    val globals = thirdPartyEmoteFetcher.globalEmotes()
                    // Without a resolved channel id only the global set is used.
                    val channel = channelId?.let { thirdPartyEmoteFetcher.channelEmotes("youtube", it) }.orEmpty()
                    // Skip publishing when this gate has been superseded after the fetches
                    // returned, so an older set never overwrites the cleared map.
                    if (!currentCoroutineContext().isActive) return@collectLatest
                    thirdPartyEmotes.value = mergeThirdPartyEmotes(globals, channel)
                }
        }
    }

    /**
     * The value is trimmed before storing, so surrounding whitespace cannot produce a different
     * config key.
     */
    fun setApiKey(value: String) {
        viewModelScope.launch { store.setYoutubeApiKey(value.trim()) }
    }

    fun setVideoUrl(value: String) {
        viewModelScope.launch { store.setYoutubeVideoUrl(value.trim()) }
    }

    fun setChannelHandle(value: String) {
        viewModelScope.launch { store.setYoutubeChannelHandle(value.trim()) }
    }

    /**
     * Opt-in for YouTube live chat. Turning it on lets [reconcile] start the poll; turning it off
     * stops any in-flight poll and clears the messages (see the gate collector in [init]).
     */
    fun setChatEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setYoutubeChatEnabled(enabled) }
    }

    /**
     * `true` when the active chat tab displays YouTube. Idempotent.
     */
    fun setChatActive(active: Boolean) {
        // Repeated calls with the same value do not re-run reconcile() or reset historyPending.
        if (chatActive == active) return
        chatActive = active
        // A freshly active tab starts a new block whose first page is marked as history.
        if (active) historyPending = true
        reconcile()
    }

    /** Start/stop the poll loop for the current config, honoring the opt-in and the active chat tab. */
    private fun reconcile() {
        // Polling needs all three: an active tab, the opt-in, and a complete config.
        val wanted = chatActive && youtubeChatEnabled.value && currentConfig.isNotEmpty()
        when (youTubePollAction(currentConfig.isEmpty(), wanted, pollJob?.isActive == true, polledConfig == currentConfig)) {
            YouTubePollAction.CLEAR_AND_STOP -> {
                // Full reset: stop the loop, forget its config, drop the cached messages and
                // return to Disabled so re-arming re-enters cleanly.
                pollJob?.cancel(); pollJob = null; polledConfig = null
                _messages.value = emptyList()
                historyPending = true
                _chatStatus.value = ChatStatus.Disabled; _channelId.value = null; fetchFailures = 0
            }
            YouTubePollAction.STOP -> {
                // polledConfig is kept, so reactivating the same target restarts without clearing
                // messages or status.
                pollJob?.cancel(); pollJob = null // leave state intact
            }
            YouTubePollAction.LEAVE -> Unit
            YouTubePollAction.RESTART -> {
                val prev = polledConfig
                // True only when a previous target existed and differs. A first start, or a
                // restart of the same target, keeps the cached messages, status and failure count.
                val configChanged = prev != null && prev != currentConfig
                // Cancel the old loop before publishing the new config.
                pollJob?.cancel()
                // Publish the new config before launching, so a loop for an older key fails its
                // `configKey != currentConfig` checks and returns.
                polledConfig = currentConfig; historyPending = true
                if (configChanged) {
                    // A different target must not reuse the previous target's cached messages.
                    _messages.value = emptyList()
                    _chatStatus.value = ChatStatus.Connecting; _channelId.value = null; fetchFailures = 0
                }
                // The loop gets a snapshot of currentConfig and compares it against the live value
                // after each network call. The 7TV paints follow the channel id in the same job.
                pollJob = viewModelScope.launch {
                    launch { sevenTvPaints.follow(_channelId) }
                    pollLoop(currentConfig)
                }
            }
        }
    }

    /**
     * The poll loop for `configKey` (`"$apiKey|$idOrHandle"`). A handle target is first resolved to
     * the channel's live video via [resolveYouTubeHandleToLiveVideo]; `videos.list` then yields
     * `activeLiveChatId` (and the channel id); then `liveChat/messages` is polled, parsed by
     * [parseYouTubeChat], deduped by id and capped at [MAX_MESSAGES], honoring
     * `pollingIntervalMillis`. An ended or missing chat drops the chat id and resolves again;
     * failures back off.
     */
    private suspend fun pollLoop(configKey: String) {
        // configKey = "$apiKey|$idOrHandle"; the match identity stays [currentConfig] below.
        val sep = configKey.indexOf('|')
        // The part before the first '|' is the API key; it is sent as the `key` parameter and
        // passed to the handle resolver. A non-empty key built in init always contains '|', so
        // `sep` is not -1 here.
        val apiKey = configKey.substring(0, sep)
        val idOrHandle = configKey.substring(sep + 1)
        // Only a value starting with '@' is treated as a handle; anything else is used directly as
        // the video id, with no resolve step.
        val handle = if (idOrHandle.startsWith("@")) idOrHandle else null
        var nextToken: String? = null
        // A handle target settles on a longer retry interval than a fixed video id.
        val settledMs = if (handle != null) HANDLE_RESOLVE_SETTLED_MS else RESOLVE_RETRY_SETTLED_MS
        var liveChatId: String? = null
        while (coroutineContext.isActive) {
            if (liveChatId == null) {
                var errorBody: String? = null
                val videoId: String?
                if (handle != null) {
                    val resolved = resolveYouTubeHandleToLiveVideo(handleHttpClient, apiKey, handle)
                    // A reconcile() that re-keyed during the resolve must not let this loop act.
                    if (configKey != currentConfig) return
                    errorBody = (resolved as? YouTubeHandleResolveResult.TransportError)?.body
                    videoId = (resolved as? YouTubeHandleResolveResult.Ok)?.videoId
                } else {
                    videoId = idOrHandle
                }
                if (videoId == null) {
                    // Status is computed from the count before this failure, and the backoff from
                    // the count after it. Handle targets settle at 1_200_000 ms (20 min) and video
                    // ids at 120_000 ms (2 min).
                    val priorFailures = fetchFailures
                    fetchFailures = priorFailures + 1
                    _chatStatus.value = statusFor(priorFailures)
                    delay(backoffFor(errorBody, RESOLVE_RETRY_MS, fetchFailures, settledMs))
                    continue
                }
                // videos.list: resolves the active live chat id (null when not live).
                val body = videoInfoClient.fetchBody(apiKey, videoId, 5_000L)
                // This is the same stale-config guard as after the resolve, because videos.list
                // also suspends.
                if (configKey != currentConfig) return
                val info = body?.let { parseYouTubeVideoInfo(it) }
                // Capture the channel id from the same call; a failed lookup keeps the previous id.
                info?.channelId?.let { fresh -> if (_channelId.value != fresh) _channelId.value = fresh }
                liveChatId = info?.activeLiveChatId
                if (liveChatId == null) {
                    val priorFailures = fetchFailures
                    fetchFailures = priorFailures + 1
                    _chatStatus.value = statusFor(priorFailures)
                    delay(backoffFor(body, RESOLVE_RETRY_MS, fetchFailures, settledMs))
                    continue
                }
                // A new chat id starts a fresh cursor; a token from the old chat must not be sent
                // with it.
                fetchFailures = 0; nextToken = null // fresh chat id → fresh pagination cursor
            }
            val poll = fetchBody(liveChatUrl(liveChatId, nextToken, apiKey))
            // A reconcile() that re-keyed during this call must not let this stale poll write state.
            if (configKey != currentConfig) return
            // The error reason is read from any body, including non-2xx responses, so quota and
            // ended-chat errors can be told apart.
            val errorReason = poll.body?.let { youTubeChatErrorReason(it) }
            val page = if (poll.ok) parseYouTubeChat(poll.body) else null
            // Any of these means the chat id is no longer usable, whether or not the HTTP status
            // was a success.
            val ended = errorReason == "liveChatEnded" || errorReason == "liveChatNotFound" || page?.offlineAt != null
            if (ended) {
                // The chat is gone: wait, then drop the chat id so the loop resolves it again.
                _chatStatus.value = ChatStatus.Reconnecting(1)
                delay(ERROR_BACKOFF_MS)
                liveChatId = null
                continue
            }
            val pollOk = poll.ok && errorReason == null
            // Returns both the new failure streak and the status; FAIL_DECAY is passed through
            // unchanged.
            val next = nextRumbleChatStatus(_chatStatus.value, pollOk, fetchFailures, FAIL_DECAY)
            fetchFailures = next.failureStreak; _chatStatus.value = next.status
            if (pollOk && page != null) {
                // Clear the flag even when the page is empty, so only the first page of the block
                // can carry the divider.
                val showedHistory = historyPending // this active block's first merge shows server history
                historyPending = false
                if (page.messages.isNotEmpty()) {
                    // Merge, dedupe by id (first seen wins), sort by time and cap the retained window.
                    val divider = if (showedHistory) listOf(historyDivider(page.messages)) else emptyList()
                    // distinctBy keeps the first occurrence, so an already-held message wins over
                    // a re-sent copy. A null epoch sorts as Long.MAX_VALUE, placing it last. The
                    // divider takes the page's newest epoch, so it lands at the end of the history
                    // page.
                    _messages.update {
                        capChatRetention(
                            (it + page.messages + divider).distinctBy { m -> m.id }
                                .sortedWith(EpochMsComparator()),
                            MAX_MESSAGES,
                        )
                    }
                    // Journal the raw page (the divider and emotes are derived).
                    chatMessageJournal.append(ChatPlatform.YOUTUBE, configKey, page.messages)
                }
                // A page without a token keeps the previous cursor rather than restarting from the
                // first page.
                page.nextPageToken?.let { nextToken = it }
                // Honor YouTube's interval, but never poll faster than the floor.
                delay(maxOf(page.pollingIntervalMillis ?: 0L, POLL_FLOOR_MS))
            } else {
                // Failed polls back off from the 3_000 ms floor; `settled` keeps its default of
                // RESOLVE_RETRY_SETTLED_MS.
                delay(backoffFor(poll.body, POLL_FLOOR_MS, fetchFailures))
            }
        }
    }

    /** Status after a failed attempt that followed [priorFailures] consecutive failures. */
    private fun statusFor(priorFailures: Int): ChatStatus =
        nextRumbleChatStatus(_chatStatus.value, false, priorFailures, FAIL_DECAY).status

    private fun backoffFor(
        body: String?,
        base: Long,
        consecutiveFailures: Int = 0,
        settled: Long = RESOLVE_RETRY_SETTLED_MS,
    ): Long = backoffFor(body, base, consecutiveFailures, QUOTA_BACKOFF_MS, ERROR_BACKOFF_MS, RESOLVE_RETRY_ESCALATE_AFTER, settled)

    /** Divider row marking the first page of an active block as loaded history; it carries the
     *  newest epoch in [window]. */
    private fun historyDivider(window: List<ChatMessage>): ChatMessage = ChatMessage(
        id = "youtube-history-divider-${historyDividerSeq++}",
        sender = "",
        content = "loaded from history",
        colorHex = null,
        epochMs = window.mapNotNull { it.epochMs }.maxOrNull(),
        platform = ChatPlatform.YOUTUBE,
        isDivider = true,
    )

    /** Builds the liveChat/messages URL; the page token is added only when present. */
    private fun liveChatUrl(
        liveChatId: String,
        pageToken: String?,
        key: String,
    ): String = "${videoInfoClient.apiBaseUrl}/liveChat/messages".toHttpUrl()
        .newBuilder()
        .addQueryParameter("liveChatId", liveChatId)
        .addQueryParameter("part", "snippet,authorDetails")
        .apply { if (!pageToken.isNullOrBlank()) addQueryParameter("pageToken", pageToken) }
        .addQueryParameter("key", key)
        .build()
        .toString()

    /**
     * ok mirrors isSuccessful; body may be present even when ok is false.
     */
    private data class Fetch(val ok: Boolean, val body: String?)

    /** Bounded GET via [client]. A transport failure is `ok=false`. */
    private suspend fun fetchBody(url: String): Fetch = withContext(Dispatchers.IO) {
        // A thrown failure becomes ok=false with no body, which takes the backoff path with a null
        // body.
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                Fetch(ok = resp.isSuccessful, body = resp.body.readBoundedLogged("YouTube"))
            }
        }.getOrElse { Fetch(ok = false, body = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Stop the loop before shutting the client down, so no new call is issued on it.
        pollJob?.cancel()
        client.shutdownOffMainThread()
        wsClient.shutdownAfter(listOfNotNull(pollJob), 20_000L)
    }

    private companion object {
        const val ERROR_BACKOFF_MS = 15_000L
        const val FAIL_DECAY = 3
        const val HANDLE_RESOLVE_SETTLED_MS = 1_200_000L
        /**
         * The retained window is capped at 120 messages after each merge.
         */
        const val MAX_MESSAGES = 120
        const val POLL_FLOOR_MS = 3_000L
        const val QUOTA_BACKOFF_MS = 60_000L
        /**
         * After this many consecutive failures, the resolve backoff moves to the settled interval.
         */
        const val RESOLVE_RETRY_ESCALATE_AFTER = 10
        const val RESOLVE_RETRY_MS = 15_000L
        const val RESOLVE_RETRY_SETTLED_MS = 120_000L
    }
}
