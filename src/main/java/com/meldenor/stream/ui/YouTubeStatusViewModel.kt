package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.extractYouTubeVideoId
import com.meldenor.stream.core.platform.buildChannelBadge
import com.meldenor.stream.core.platform.parseYouTubeStatus
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Polls YouTube video info on a fixed cadence while the screen is resumed,
 * the UI is visible and at least one of the viewer-count / uptime rows is
 * enabled.
 *
 * The screen wires its resumed state through [setResumed] and its visibility
 * through [setUiVisible].
 *
 * The ticker rebuilds the rendered [youtubeBadge] once per second only
 * when uptime is enabled AND the status is live AND its start time is
 * known. Off any of those, one-shot emit on channelStatus + prefs change.
 */
@HiltViewModel
class YouTubeStatusViewModel @Inject constructor(
    private val store: AppSettingsStore,
    private val videoInfoClient: YouTubeVideoInfoClient,
) : ViewModel() {

    /**
     * True when the API key is set and the video URL names a video, so the form is
     * ready to fetch.
     */
    val configured: StateFlow<Boolean> = combine(
        store.youtubeApiKey,
        store.youtubeVideoUrl,
    ) { apiKey, videoUrl ->
        apiKey.isNotBlank() && extractYouTubeVideoId(videoUrl) != null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Current show-viewer-count preference. Persisted in AppSettingsStore. */
    val showViewerCount: StateFlow<Boolean> =
        store.youtubeShowViewerCount.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Current show-uptime preference. Independent of showViewerCount. */
    val showUptime: StateFlow<Boolean> =
        store.youtubeShowUptime.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * True when the user has at least one row enabled. Drives whether polling
     * runs at all.
     */
    private val anyBadgeEnabled: StateFlow<Boolean> = combine(
        store.youtubeShowViewerCount,
        store.youtubeShowUptime,
    ) { viewers, uptime -> viewers || uptime }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _channelStatus: MutableStateFlow<ChannelStatus> =
        MutableStateFlow(ChannelStatus.Unknown)

    /**
     * Composed YouTube badge value: null when not configured or when both
     * rows are disabled, otherwise the "Y" badge built with whichever rows
     * are enabled.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val youtubeBadge: StateFlow<String?> = combine(
        configured,
        _channelStatus,
        showViewerCount,
        showUptime,
    ) { isConfigured, status, viewers, uptime ->
        BadgeInputs(isConfigured, status, viewers, uptime)
    }
        .flatMapLatest { inputs ->
            if (!inputs.configured || (!inputs.viewers && !inputs.uptime)) {
                // Null hides the badge entirely.
                flowOf<String?>(null)
            } else if (!inputs.uptime ||
                inputs.status !is ChannelStatus.Live ||
                inputs.status.startedAtMs == null) {
                // A single emission; nowMs is read once, so nothing here updates over time.
                flowOf<String?>(
                    buildChannelBadge(
                        status = inputs.status,
                        showViewers = inputs.viewers,
                        showUptime = inputs.uptime,
                        nowMs = System.currentTimeMillis(),
                        marker = MARKER,
                    ),
                )
            } else {
                // Re-emits every UPTIME_TICK_MS so the uptime text advances. flatMapLatest cancels
                // this loop whenever any input changes.
                flow {
                    while (true) {
                        emit(
                            buildChannelBadge(
                                status = inputs.status,
                                showViewers = inputs.viewers,
                                showUptime = inputs.uptime,
                                nowMs = System.currentTimeMillis(),
                                marker = MARKER,
                            ),
                        )
                        delay(UPTIME_TICK_MS)
                    }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Joined `apiKey|videoId` from the store, or empty when either part is
     * missing.
     */
    internal var currentConfig: String = ""

    /**
     * Starts true while resumed starts false, so polling waits for setResumed(true).
     */
    private var uiVisible: Boolean = true

    fun setShowViewerCount(enabled: Boolean) {
        viewModelScope.launch { store.setYoutubeShowViewerCount(enabled) }
    }

    fun setShowUptime(enabled: Boolean) {
        viewModelScope.launch { store.setYoutubeShowUptime(enabled) }
    }

    /**
     * Set by the screen: true while it is resumed, false otherwise. Polling
     * only runs while resumed.
     */
    fun setResumed(isResumed: Boolean) {
        // Skipping unchanged values avoids a redundant reconcile.
        if (resumed == isResumed) return
        resumed = isResumed
        reconcile()
    }

    fun setUiVisible(visible: Boolean) {
        if (uiVisible == visible) return
        uiVisible = visible
        reconcile()
    }

    /** Only mutated from setResumed. */
    private var resumed: Boolean = false

    private var pollJob: Job? = null

    /** Config the current poll job was started with. */
    private var polledConfig: String? = null

    internal fun reconcile() {
        // All four conditions must hold; dropping any one of them stops polling on the next
        // reconcile.
        val shouldPoll = resumed && uiVisible && currentConfig.isNotEmpty() && anyBadgeEnabled.value
        val action = youTubePollAction(
            currentConfig.isEmpty(),
            shouldPoll,
            pollJob?.isActive == true,
            polledConfig == currentConfig,
        )
        when (action) {
            // Unlike CLEAR_AND_STOP, this keeps polledConfig and the last status, so a pause and
            // resume with the same config shows the old values until the next fetch.
            YouTubePollAction.STOP -> {
                pollJob?.cancel()
                pollJob = null
            }
            YouTubePollAction.CLEAR_AND_STOP -> {
                pollJob?.cancel()
                pollJob = null
                polledConfig = null
                _channelStatus.value = ChannelStatus.Unknown
            }
            YouTubePollAction.RESTART -> {
                // Only a real switch from one non-null config to another counts as changed. A
                // restart with the same config, such as after resuming, keeps the last status
                // instead of blanking the rows.
                val cfgChanged = polledConfig != null && polledConfig != currentConfig
                pollJob?.cancel()
                polledConfig = currentConfig
                // Reset so the previous video's status is never shown while the new config's first
                // fetch is pending.
                if (cfgChanged) _channelStatus.value = ChannelStatus.Unknown
                pollJob = viewModelScope.launch { pollLoop(currentConfig) }
            }
            YouTubePollAction.LEAVE -> Unit
        }
    }


    private suspend fun pollLoop(config: String) {
        // Splits at the first '|'. Everything after it becomes the video id.
        val splitAt = config.indexOf('|')
        val apiKey = config.substring(0, splitAt)
        val videoId = config.substring(splitAt + 1)
        var consecutiveFailures = 0
        while (coroutineContext.isActive) {
            val body = videoInfoClient.fetchBody(apiKey, videoId, 5_000L)
            // The fetch suspends, so the config may have changed meanwhile; returning here keeps a
            // stale result from overwriting the status of the new config.
            if (config != currentConfig) return
            // Parsing runs on Dispatchers.Default instead of the collector's dispatcher.
            val status = body?.let { withContext(Dispatchers.Default) { parseYouTubeStatus(it) } }
            if (status != null) {
                _channelStatus.value = status
                consecutiveFailures = 0
            } else {
                // Both a null body and an unparseable body count as failures. With
                // STATUS_FAIL_DECAY = 2, the first failure keeps the last status and the second in
                // a row sets Unknown. Any success resets the count.
                if (++consecutiveFailures >= STATUS_FAIL_DECAY) {
                    _channelStatus.value = ChannelStatus.Unknown
                }
            }
            // The delay starts after the fetch, so each cycle is 60 s plus however long the fetch
            // took.
            delay(STATUS_POLL_INTERVAL_MS)
        }
    }

    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
    }

    private data class BadgeInputs(
        val configured: Boolean,
        val status: ChannelStatus,
        val viewers: Boolean,
        val uptime: Boolean,
    )

    init {
        // Track the joined key/URL config from the store and reconcile
        // polling whenever it changes.
        viewModelScope.launch {
            // distinctUntilChanged keeps repeated emissions of the same key and URL from
            // triggering reconcile again.
            combine(
                store.youtubeApiKey,
                store.youtubeVideoUrl,
            ) { apiKey, videoUrl ->
                val videoId = extractYouTubeVideoId(videoUrl)
                if (apiKey.isBlank() || videoId == null) "" else "$apiKey|$videoId"
            }.distinctUntilChanged()
                .collect { config ->
                    currentConfig = config
                    reconcile()
                }
        }

        // Start or stop polling as the row preferences change.
        viewModelScope.launch {
            // Each change of the row preferences re-runs reconcile, starting or stopping polling
            // as needed.
            anyBadgeEnabled.collect { _ -> reconcile() }
        }
    }

    private companion object {
        const val STATUS_POLL_INTERVAL_MS = 60_000L
        const val UPTIME_TICK_MS = 1_000L
        // Consecutive poll failures before flipping channelStatus to
        // Unknown — so a single transient blip doesn't blank the rows.
        const val STATUS_FAIL_DECAY = 2
        const val MARKER = "Y"
    }
}
