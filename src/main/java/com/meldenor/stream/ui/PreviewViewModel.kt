package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.camera.CameraRepository
import com.meldenor.stream.core.camera.DualCameraController
import com.meldenor.stream.core.camera.DualPair
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.core.common.LensFacing
import com.meldenor.stream.core.devicestats.DeviceStats
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import com.meldenor.stream.core.gl.BorderRenderStyle
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.gl.PackedLut
import com.meldenor.stream.core.gl.PreviewSurface
import com.meldenor.stream.core.gl.TransitionSpec
import com.meldenor.stream.core.gl.nextInsetCorner
import com.meldenor.stream.core.gl.nextInsetShape
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.overlay.MicLevelMonitor
import com.meldenor.stream.service.BackgroundChatEngine
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.TransitionSetting
import com.meldenor.stream.settings.UiAccentStyle
import com.meldenor.stream.settings.resolveTransition
import com.meldenor.stream.settings.toRenderStyle
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

const val SCREEN_RESUMED_DEBOUNCE_MS = 1_500L

/**
 * A change of mode or of camera reopens the feed. Two nulls count as the same camera.
 */
fun feedReopens(
    oldMode: PreviewMode,
    oldCameraId: String?,
    newMode: PreviewMode,
    newCameraId: String?
): Boolean = oldMode != newMode || oldCameraId != newCameraId

/**
 * Repeated `true` does not restart source. A flip to hidden cancels source and emits hiddenValue
 * once.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> gatedByVisibility(
    uiVisible: Flow<Boolean>,
    hiddenValue: T,
    source: () -> Flow<T>
): Flow<T> = uiVisible
    .distinctUntilChanged()
    .transformLatest { visible ->
        val flow = if (visible) source() else flowOf(hiddenValue)
        emitAll(flow)
    }

// A pause only turns into `false` after it has lasted debounceMs while keep-alive is on.
@OptIn(ExperimentalCoroutinesApi::class)
fun debouncedScreenResumed(
    resumed: Flow<Boolean>,
    keepAliveEnabled: Flow<Boolean>,
    debounceMs: Long
): Flow<Boolean> = combine(resumed, keepAliveEnabled) { r, k -> r to k }
    .distinctUntilChanged()
    .transformLatest { (r, k) ->
        if (r || !k) {
            emit(r)
        } else {
            // A new resumed or keep-alive value cancels this wait. With 1500 ms, a 1 s pause never
            // emits false.
            delay(debounceMs)
            emit(false)
        }
    }

fun micMonitorWanted(active: Boolean, streamingNow: Boolean, uiVisible: Boolean): Boolean =
    active && !streamingNow && uiVisible

/**
 * Preview screen state: camera selection, compositor looks, stream controls and background chat.
 */
@HiltViewModel
class PreviewViewModel @Inject constructor(
    private val cameraRepository: CameraRepository,
    internal val dualCameraController: DualCameraController,
    internal val streamController: StreamController,
    private val streamSettingsStore: StreamSettingsStore,
    internal val appSettingsStore: AppSettingsStore,
    private val deviceStatsMonitor: DeviceStatsMonitor,
    private val micLevelMonitor: MicLevelMonitor,
    internal val engineHolder: CompositorEngineHolder,
    internal val backgroundChatEngine: BackgroundChatEngine,
) : ViewModel() {

    private var muteBeforePrivacy = false

    /** Profile id picked by the user whose persist has not finished yet. */
    internal var pendingSelection: String? = null

    // Set once the operator edits the PiP layout, so the stored layout read later does not override it.
    private var pipCornerEdited = false
    private var pipShapeEdited = false
    private var pipSlotEdited = false

    /**
     * Blocks a second start while the first is still waiting for the controller to go idle.
     */
    private var startPending = false
    /**
     * Bitrate reported to the thermal governor; written by startStream and by the active-settings
     * collector.
     */
    private var streamingBitrateKbps = 0

    @Volatile
    private var surfaceA: PreviewSurface? = null

    @Volatile
    private var surfaceB: PreviewSurface? = null

    // Shared compositor engine, acquired and released through CompositorEngineHolder.
    val engine: StateFlow<CompositorEngine?> = engineHolder.engine

    internal val _uiState = MutableStateFlow(PreviewUiState())
    val uiState = _uiState.asStateFlow()

    // Render style derived from the persisted border setting.
    val borderStyle: StateFlow<BorderRenderStyle> =
        appSettingsStore.borderStyle
            .map { it.toRenderStyle() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, BorderRenderStyle())

    /** Operator UI chrome accents for Preview screen controls. */
    val uiAccentStyle: StateFlow<UiAccentStyle> = appSettingsStore.uiAccentStyle.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        UiAccentStyle()
    )

    fun setUiAccentStyle(style: UiAccentStyle) {
        viewModelScope.launch { appSettingsStore.setUiAccentStyle(style) }
    }

    /**
     * Looks master switch, mirrored from [AppSettingsStore.looksEnabled]; [toggleLooksEnabled]
     * updates it immediately and persists it.
     */
    internal val _looksEnabled = MutableStateFlow(true)
    val looksEnabled = _looksEnabled.asStateFlow()

    init {
        viewModelScope.launch {
            // The persisted value replaces the local flag whenever the store emits a different
            // one.
            appSettingsStore.looksEnabled.collect(LooksEnabledCollector(this@PreviewViewModel))
        }
    }

    // The active color grade, built off the main thread from the persisted selection. Only a change
    // of the selected LUT itself rebuilds it; intensity changes do not.
    private val builtLut: StateFlow<PackedLut?> =
        PackedLutFlow(LutSelectionKeyFlow(appSettingsStore.lutSelection).distinctUntilChanged(), this)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The current color LUT, or null when Looks is off or no LUT is built. Looks OFF gates here so
     * one toggle controls both stages.
     */
    val lut: StateFlow<PackedLut?> =
        combine(builtLut, looksEnabled, LutLooksGate())
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The persisted strength of the selected LUT. */
    val lutIntensity: StateFlow<Float> =
        appSettingsStore.lutSelection
            .map { it.intensity }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)

    /** The active Origami camera filter. Looks OFF forces passthrough (NONE) but keeps the stored value. */
    val cameraFilter: StateFlow<CameraFilter> =
        combine(appSettingsStore.filterSelection, looksEnabled, FilterLooksGate())
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, CameraFilter.NONE)

    /**
     * Strength of [cameraFilter] (0..1). Passed unconditionally (never gated on the active filter)
     * so a strength dragged while the filter is off is already in the engine when a filter is
     * selected.
     */
    val cameraFilterIntensity: StateFlow<Float> =
        IntensityFlow(appSettingsStore.filterSelection)
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)

    /** Preview fill-light color as packed ARGB int (0xAARRGGBB). */
    val fillLightColorArgb: StateFlow<Int> =
        appSettingsStore.fillLightColorArgb.stateIn(viewModelScope, SharingStarted.Eagerly, 0xFFFFFFFF.toInt())

    /**
     * Fill-light size fraction; seeded from [AppSettingsStore.fillLightSizeFraction] and persisted
     * after a 200 ms debounce.
     */
    private val _fillLightSizeFraction = MutableStateFlow(1f)
    val fillLightSizeFraction = _fillLightSizeFraction.asStateFlow()

    fun setFillLightColorArgb(colorArgb: Int) {
        viewModelScope.launch { appSettingsStore.setFillLightColorArgb(colorArgb) }
    }

    /** Updates the fill-light size. Not persisted per drag tick. */
    fun setFillLightSizeFraction(fraction: Float) {
        _fillLightSizeFraction.value = fraction
    }

    /** Flips the Looks master and persists it. The engines react via the gated luts. */
    fun toggleLooksEnabled() {
        val next = !_looksEnabled.value
        _looksEnabled.value = next
        viewModelScope.launch { appSettingsStore.setLooksEnabled(next) }
    }

    /**
     * Operator overlay opacity; seeded from [AppSettingsStore.operatorOverlayOpacity] and persisted
     * after a 200 ms debounce.
     */
    private val _overlayOpacity = MutableStateFlow(1f)
    val overlayOpacity = _overlayOpacity.asStateFlow()

    /** Requested torch state and the torch state reported by the camera controller. */
    internal val _torchIntent = MutableStateFlow(false)
    internal val _torchActive = MutableStateFlow(false)
    val torchOn = _torchActive.asStateFlow()

    /** Per-feed zoom ratios. */
    private val _zoomA = MutableStateFlow(1f)
    val zoomA = _zoomA.asStateFlow()
    private val _zoomB = MutableStateFlow(1f)
    val zoomB = _zoomB.asStateFlow()

    init {
        viewModelScope.launch {
            // The stored opacity is read once before collecting. drop(1) skips the StateFlow's
            // replay of that seeded value so it is not written straight back. A value set through
            // setOverlayOpacity before the store answers is overwritten by the stored one.
            _overlayOpacity.value = appSettingsStore.operatorOverlayOpacity.first()
            // A slider drag sends many values; debounce(200) writes only the value that has held
            // for 200 ms, and distinctUntilChanged skips a write when the drag ended where it
            // started.
            _overlayOpacity.drop(1).debounce(200).distinctUntilChanged()
                .collect(OverlayOpacityCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            // Same seed-then-persist pattern as the overlay opacity: read once, skip the replayed
            // seed, and persist after a 200 ms pause.
            _fillLightSizeFraction.value = appSettingsStore.fillLightSizeFraction.first()
            _fillLightSizeFraction.drop(1).debounce(200).distinctUntilChanged()
                .collect(FillLightCollector(this@PreviewViewModel))
        }
    }

    fun setOverlayOpacity(opacity: Float) {
        _overlayOpacity.value = opacity
    }

    init {
        // Mirror the torch state reported by the camera controller, into the intent as well so
        // it never goes stale.
        viewModelScope.launch {
            dualCameraController.torchActive.collect(TorchCollector(this@PreviewViewModel))
        }
    }

    private val _uiVisible = MutableStateFlow(true)

    fun setUiVisible(visible: Boolean) {
        // Identical values return early so the mic monitor is not restarted for nothing.
        if (_uiVisible.value == visible) return
        _uiVisible.value = visible
        updateMicMonitor()
    }

    /**
     * Persisted camera-switch transition, kept as [TransitionSetting] so a random setting is
     * resolved again on every switch. Read via .value in triggerTransition.
     */
    private val transitionSetting = appSettingsStore.sourceTransition
        .stateIn(viewModelScope, SharingStarted.Eagerly, TransitionSetting.CROSSFADE)

    /**
     * No replay: a command emitted while no collector is subscribed is lost. Up to 4 can queue for
     * a slow collector.
     */
    private val _transitionCommands = MutableSharedFlow<TransitionSpec>(extraBufferCapacity = 4)

    /**
     * One-shot source-switch transition commands for [PreviewScreen]'s animation layer.
     * tryEmit never suspends; a command that does not fit the buffer is dropped.
     */
    val transitionCommands = _transitionCommands.asSharedFlow()

    /**
     * Emits the transition for the switch about to happen, or nothing when the setting resolves to
     * no transition. Called by selectCamera, selectPair and swapDualFeeds BEFORE _uiState.update so
     * the pre-switch mode and slot are used.
     */
    private fun triggerTransition(
        toDual: Boolean,
        waitingA: Boolean,
        waitingB: Boolean,
    ) {
        // A fresh random seed per call lets a random setting pick a new transition on each switch.
        // A null result means no transition and no command.
        val type = resolveTransition(transitionSetting.value, Random.nextInt()) ?: return
        val s = _uiState.value
        // Read before the caller's _uiState.update, so fromDual and mainSlot describe the layout
        // being left.
        val fromDual = s.mode == PreviewMode.DUAL
        _transitionCommands.tryEmit(
            TransitionSpec(type, toDual, fromDual, s.mainSlot, waitingA, waitingB)
        )
    }

    /** Camera ids currently shown on feed A and feed B. */
    private fun feedCameraIds(s: PreviewUiState): Pair<String?, String?> = when (s.mode) {
        // Dual mode without a selected pair shows nothing on either feed.
        PreviewMode.DUAL -> s.selectedPair?.let { it.cameraIdA to it.cameraIdB } ?: (null to null)
        PreviewMode.SINGLE -> s.selectedCameraId to null
    }

    val streamState = streamController.state
    val encoderSurface = streamController.encoderSurface
    val isWaitingForNetwork = streamController.isWaitingForNetwork
    val muted = streamController.muted

    /** Mic level for the meter: the stream's level while streaming, otherwise the idle [micLevelMonitor]. */
    val micLevel = combine(
        streamController.state,
        streamController.micLevel,
        micLevelMonitor.level,
        streamController.muted,
    ) { streamState, runLevel, idleLevel, isMuted ->
        when {
            // Muting wins over streaming state, so the meter shows silence even while live.
            isMuted -> MicLevel.SILENT
            streamState.isActive() -> runLevel
            else -> idleLevel
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MicLevel.SILENT)

    fun toggleMute() {
        // Mute cannot be changed while privacy holds the stream muted.
        if (_privacyActive.value) return
        streamController.setMuted(!muted.value)
    }

    /** Privacy overlay; turns the torch off and mutes while active. */
    internal val _privacyActive = MutableStateFlow(false)
    val privacyActive = _privacyActive.asStateFlow()

    fun setPrivacy(enabled: Boolean, restoreMute: Boolean = true) {
        // Repeated calls are no-ops, so a second enable cannot overwrite muteBeforePrivacy with
        // the forced mute.
        if (_privacyActive.value == enabled) return
        if (enabled) {
            clearTorch()
            // Captured before setMuted(true) below; otherwise the restore would always read
            // "muted" and never unmute.
            muteBeforePrivacy = muted.value
            _privacyActive.value = true
            // The text is pushed before activation so the overlay never shows stale text. With no
            // engine present, nothing is pushed.
            engineHolder.peek()?.let { e ->
                e.setPrivacyText(privacyText.value)
                e.setPrivacyActive(true)
            }
            streamController.setMuted(true)
            return
        }
        _privacyActive.value = false
        engineHolder.peek()?.setPrivacyActive(false)
        // With restoreMute false, the stream stays muted after privacy ends.
        if (restoreMute) {
            streamController.setMuted(muteBeforePrivacy)
        }
    }

    /** Text shown on the privacy overlay, mirrored into the engine's text layer. */
    val privacyText: StateFlow<String> = appSettingsStore.privacyText
        .stateIn(viewModelScope, SharingStarted.Eagerly, "Be right back \uD83D\uDE4F")

    init {
        viewModelScope.launch {
            // While privacy is off the text waits: setPrivacy pushes it on activation.
            privacyText.collect(PrivacyTextCollector(this@PreviewViewModel))
        }
    }

    /** All stream profiles. */
    val streamProfiles: StateFlow<List<StreamProfile>> = streamSettingsStore.profiles
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Active stream profile selection, updated immediately on a user pick. */
    internal val _activeProfileId = MutableStateFlow<String?>(null)
    val activeProfileId = _activeProfileId.asStateFlow()

    /** True once the persisted selection has loaded or the user picked a profile. */
    internal val _selectionLoaded = MutableStateFlow(false)

    /**
     * Emits defaults until the selection loads. After that it uses the matching profile, else the
     * first profile, else defaults when the list is empty.
     */
    val streamSettings: StateFlow<StreamSettings> = combine(
        streamProfiles,
        _activeProfileId,
        _selectionLoaded
    ) { profiles, id, loaded ->
        if (!loaded) {
            StreamSettings()
        } else {
            (profiles.find { it.id == id } ?: profiles.firstOrNull())?.settings ?: StreamSettings()
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StreamSettings())

    /** True while the selected settings differ from the ones the running stream was started with. */
    val restartToApplyPending: StateFlow<Boolean> = combine(
        streamController.state,
        streamSettings,
        streamController.streamedSettings
    ) { state, selected, applied -> state.isActive() && applied != null && applied != selected }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _restartPromptDismissedFor = MutableStateFlow<StreamSettings?>(null)
    val restartPromptDismissedFor = _restartPromptDismissedFor.asStateFlow()

    fun dismissRestartPrompt() {
        // Records the selection that was current when the prompt was dismissed.
        _restartPromptDismissedFor.value = streamSettings.value
    }

    val streamInfo = streamController.streamInfo

    /** Device stats for the HUD, collected only while the operator UI is visible. */
    val deviceStats = gatedByVisibility(_uiVisible, DeviceStats()) {
        combine(
            deviceStatsMonitor.stats,
            deviceStatsMonitor.currentRaw,
            DeviceStatsCurrentCombiner(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DeviceStats())

    /** True while the thermal governor is limiting the stream. */
    internal val _thermalProtectionActive = MutableStateFlow(false)
    val thermalProtectionActive: StateFlow<Boolean> =
        _thermalProtectionActive.asStateFlow()

    /** True when the network is limiting the stream. */
    val networkLimiting = streamController.networkLimited

    /** Per-link SRTLA stats. */
    val bondingStats = streamController.bondingStats

    /** Aggregate bonded-uplink stats. */
    val uplinkStats = streamController.uplinkStats

    /** True while the preview screen is active. */
    internal val _active = MutableStateFlow(false)
    val active = _active.asStateFlow()

    init {
        // Before the encoder target changes, the engine drops it and waits; no engine means nothing to wait for.
        streamController.setEncoderQuiesce { engineHolder.peek()?.clearEncoderTargetAndWait() ?: true }
    }

    init {
        viewModelScope.launch {
            // Runs on every engine or surface change, including a null surface, so the engine
            // always holds the current encoder target.
            combine(engine, encoderSurface, EngineSurfaceCombiner::combine)
                .collect(EncoderTargetCollector)
        }

        // Push the chosen output size onto the engine once the profile selection has loaded.
        viewModelScope.launch {
            // Gated on the loaded flag so the placeholder StreamSettings() is never pushed as the
            // output size.
            combine(engine, streamSettings, _selectionLoaded) { e, settings, loaded -> Triple(e, settings, loaded) }
                .collect { (e, settings, loaded) ->
                    if (e != null && loaded) e.setConfiguredOutputSize(settings.width, settings.height)
                }
        }

        // Seed the PiP layout once, keeping any edit made before the stored layout loaded.
        viewModelScope.launch {
            // One-shot read. Later store changes to slot, corner or shape do not reach _uiState
            // through this path.
            val layout = appSettingsStore.pipLayout.first()
            _uiState.update { s ->
                s.copy(
                    mainSlot = if (pipSlotEdited) s.mainSlot else layout.mainSlot,
                    insetCorner = if (pipCornerEdited) s.insetCorner else layout.corner,
                    insetShape = if (pipShapeEdited) s.insetShape else layout.shape,
                )
            }
        }

        viewModelScope.launch {
            // Reaches the engine present when the value changes and each newly acquired one. The
            // looks below reach a new engine through the preview view (PreviewScreen).
            combine(engine.filterNotNull(), appSettingsStore.pipLayout.map { it.sizeFraction }.distinctUntilChanged()) { e, f ->
                e.setInsetSizeFraction(f)
            }.collect()
        }

        viewModelScope.launch {
            lut.collect(LutCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            lutIntensity.collect(LutIntensityCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            cameraFilter.collect(FilterCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            cameraFilterIntensity.collect(FilterIntensityCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            appSettingsStore.videoStabilization.distinctUntilChanged()
                .collect(VideoStabilizationCollector(this@PreviewViewModel))
        }

        // The persisted selection applies unless a user pick is still being written.
        viewModelScope.launch {
            // While a user pick is still being written, an older persisted id must not replace it.
            // The selection still counts as loaded either way.
            streamSettingsStore.selectedProfileId.collect(SelectionLoadedCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            streamController.state.collect(StreamStateCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            streamController.isWaitingForNetwork.collect(ActiveCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            EffectiveEgressFlow(streamSettings).collect(EgressCollector(this@PreviewViewModel))
        }
        viewModelScope.launch {
            PipMarginsFlow(appSettingsStore.pipLayout).collect(PipMarginsCollector(this@PreviewViewModel))
        }

        // The lambda reads streamingBitrateKbps at decision time, so the governor sees the latest
        // value set by startStream or the settings collector.
        viewModelScope.launch {
            governorDecisions(
                streamController.state,
                ThermalSeverityFlow(deviceStatsMonitor.stats),
            ) { streamingBitrateKbps }
                .collect(ThermalDecisionCollector(this@PreviewViewModel))
        }

        // Blocking read so the controller has the stored enabled flag before any flow collector
        // runs. These starting bounds are replaced when the combined settings below first emit.
        streamController.setAdaptiveBitrate(appSettingsStore.adaptiveBitrateEnabledBlocking(), 800_000, 0)

        viewModelScope.launch {
            combine(
                appSettingsStore.adaptiveBitrateEnabled,
                appSettingsStore.adaptiveMinKbps,
                appSettingsStore.adaptiveMaxKbps,
                ::combineAdaptiveBitrate,
            ).distinctUntilChanged()
                .collect(AdaptiveBitrateCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            appSettingsStore.adaptiveBitrateEnabled.distinctUntilChanged().collect { enabled ->
                if (!enabled) _thermalProtectionActive.value = false
            }
        }

        // Keeps the synchronous copy that adaptiveBitrateEnabledBlocking reads in step with the store.
        viewModelScope.launch {
            appSettingsStore.adaptiveBitrateEnabled.distinctUntilChanged()
                .collect(MirrorAdaptiveCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            combine(engine.filterNotNull(), appSettingsStore.themeMode.distinctUntilChanged()) { e, mode ->
                e.setThemeMode(mode)
            }.collect()
        }

        // Keeps the synchronous copy that themeModeBlocking reads in step with the store.
        viewModelScope.launch {
            appSettingsStore.themeMode.distinctUntilChanged()
                .collect(ThemeModeCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            // Tracks the store's active settings. startStream overwrites it with the profile
            // actually started.
            streamSettingsStore.activeSettings
                .map { it.videoBitrateKbps }
                .distinctUntilChanged()
                .collect { streamingBitrateKbps = it }
        }
    }

    fun selectProfile(id: String) {
        // Set before the optimistic update so the store collector ignores the stale persisted id.
        pendingSelection = id
        _activeProfileId.value = id
        _selectionLoaded.value = true
        viewModelScope.launch {
            streamSettingsStore.selectProfile(id)
            // Cleared only if no newer pick replaced this one while the write ran.
            if (pendingSelection == id) pendingSelection = null
        }
    }

    fun startStream() {
        // A start before the selection loads or during a pending start is ignored.
        if (!_selectionLoaded.value || startPending) return
        // Same fallback as streamSettings: the active id, else the first profile. With no
        // profiles, the defaults are used.
        val profile = streamProfiles.value.firstOrNull { it.id == _activeProfileId.value }
            ?: streamProfiles.value.firstOrNull()
        val settings = profile?.settings ?: streamSettings.value
        streamingBitrateKbps = settings.videoBitrateKbps
        startPending = true
        viewModelScope.launch {
            try {
                // Waits on the IO dispatcher so the main thread is not held while the previous
                // stream winds down.
                withContext(Dispatchers.IO) { streamController.awaitIdle() }
                // The preview may have been left while waiting.
                if (!_active.value) return@launch
                // A blank profile name is passed as null.
                streamController.start(settings, profile?.name?.takeIf { it.isNotBlank() })
                // Each start unmutes; privacy keeps the new stream muted.
                if (_privacyActive.value) streamController.setMuted(true)
            } finally {
                // Runs on success, early return, exception or cancellation, so the guard never
                // stays stuck.
                startPending = false
            }
        }
    }

    fun stopStream() {
        streamController.stop()
    }

    /** Stops and starts the stream again, keeping it muted if it was muted. */
    fun restartStream() {
        viewModelScope.launch {
            val wasMuted = muted.value
            stopStream()
            // Restart waits up to 5 s for the old stream to end. On timeout it gives up without
            // starting a new one.
            withTimeoutOrNull(5_000L) {
                streamController.state.first { it is StreamState.Idle || it is StreamState.Failed }
            } ?: return@launch
            // startStream may still return without starting, e.g. while another start is pending.
            startStream()
            if (!wasMuted) return@launch
            // Muting is reapplied only once the new stream is active. If that takes more than 10
            // s, the stream is left unmuted.
            val started = withTimeoutOrNull(10_000L) {
                streamController.state.first { it.isActive() }
            }
            if (started != null) {
                streamController.setMuted(true)
            }
        }
    }

    internal fun updateMicMonitor() {
        val state = streamController.state.value
        // Any state other than Idle or Failed counts as streaming here, including startup and
        // reconnect states.
        val streaming = state !is StreamState.Idle && state !is StreamState.Failed
        if (micMonitorWanted(_active.value, streaming, _uiVisible.value)) {
            micLevelMonitor.start()
        } else {
            micLevelMonitor.stop()
        }
    }

    /** Leaving the preview: releases what the current stream state allows. */
    fun onLeavePreview() {
        // Cleared first so updateMicMonitor sees the preview as inactive.
        _active.value = false
        updateMicMonitor()
        when (
            offScreenPreviewAction(
                streamController.state.value.isActive(),
                streamController.isWaitingForNetwork.value,
            )
        ) {
            OffScreenPreviewAction.RELEASE_CAMERAS_ONLY -> {
                dualCameraController.release()
                clearTorch()
            }
            OffScreenPreviewAction.RELEASE_ALL -> {
                dualCameraController.release()
                clearTorch()
                streamController.stop()
                engineHolder.release()
            }
            // Unlike setActive(false), the torch is left as is here.
            OffScreenPreviewAction.KEEP_ALL -> Unit
        }
    }

    fun setActive(isActive: Boolean) {
        _active.value = isActive
        updateMicMonitor()
        if (isActive) {
            // acquire always returns an engine. The profile's output size is reapplied to it
            // below.
            val e = engineHolder.acquire()
            // Re-assert the profile's output size on the (re)acquired engine.
            if (_selectionLoaded.value) {
                e.setConfiguredOutputSize(streamSettings.value.width, streamSettings.value.height)
            }
            // Reopens only after _active is set, since reopen does nothing while inactive.
            reopen()
            return
        }
        when (
            offScreenPreviewAction(
                streamController.state.value.isActive(),
                streamController.isWaitingForNetwork.value,
            )
        ) {
            OffScreenPreviewAction.RELEASE_CAMERAS_ONLY -> {
                dualCameraController.release()
                clearTorch()
            }
            OffScreenPreviewAction.RELEASE_ALL -> {
                dualCameraController.release()
                clearTorch()
                streamController.stop()
                engineHolder.release()
            }
            OffScreenPreviewAction.KEEP_ALL -> clearTorch()
        }
    }

    fun loadCameras() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val list = cameraRepository.listCameras()
                    list to cameraRepository.listDualPairs()
                }
            }
            // Read whether or not listing succeeded.
            val lastCameraId = appSettingsStore.lastCameraId.first()
            result.onSuccess { (cameras, pairs) ->
                _uiState.update { s ->
                    var pick = s.selectedCameraId?.takeIf { id -> cameras.any { it.id == id } }
                    if (pick == null && lastCameraId != null && cameras.any { it.id == lastCameraId }) {
                        pick = lastCameraId
                    }
                    if (pick == null) pick = cameras.firstOrNull { it.lensFacing == LensFacing.BACK }?.id ?: cameras.firstOrNull()?.id
                    // Dual mode survives only if the selected pair is still offered. A null pair
                    // never matches.
                    val dualOk = s.mode == PreviewMode.DUAL && pairs.contains(s.selectedPair)
                    s.copy(
                        cameras = cameras,
                        concurrentPairs = pairs,
                        mode = if (dualOk) PreviewMode.DUAL else PreviewMode.SINGLE,
                        selectedCameraId = pick,
                        selectedPair = if (dualOk) s.selectedPair else null,
                        error = if (cameras.isEmpty()) "No cameras available" else null,
                    )
                }
                // Called after the update so reopen reads the new mode and selection.
                reopen()
            }
            result.onFailure { t ->
                _uiState.update { s -> s.copy(error = "Failed to list cameras: ${t.message}") }
            }
        }
    }

    /** Preview surfaces are ready; reopen the cameras on them. */
    fun onSurfacesReady(feedA: PreviewSurface, feedB: PreviewSurface) {
        surfaceA = feedA
        surfaceB = feedB
        reopen()
    }

    fun selectCamera(cameraId: String) {
        val cur = _uiState.value
        // Nothing to do when this camera is already shown in single mode without an error.
        if (cur.mode == PreviewMode.SINGLE && cameraId == cur.selectedCameraId && cur.error == null) return
        clearTorch()
        clearZoom()

        val (waitingA, _) = feedCameraIds(cur)
        // waitingA is true when feed A will reopen on a different camera, so the animation waits
        // for its first frame.
        triggerTransition(
            toDual = false,
            waitingA = feedReopens(cur.mode, waitingA, PreviewMode.SINGLE, cameraId),
            waitingB = false
        )

        _uiState.update { s ->
            s.copy(
                mode = PreviewMode.SINGLE,
                selectedCameraId = cameraId,
                error = null,
                dualErrorA = null,
                dualErrorB = null,
            )
        }
        viewModelScope.launch { appSettingsStore.setLastCameraId(cameraId) }
        reopen()
    }

    fun selectPair(pair: DualPair) {
        val cur = _uiState.value
        // Nothing to do when this pair is already shown without errors on either feed.
        if (cur.mode == PreviewMode.DUAL && pair == cur.selectedPair && cur.dualErrorA == null && cur.dualErrorB == null) return
        clearTorch()
        clearZoom()

        val (waitingA, waitingB) = feedCameraIds(cur)
        triggerTransition(
            toDual = true,
            waitingA = feedReopens(cur.mode, waitingA, PreviewMode.DUAL, pair.cameraIdA),
            waitingB = feedReopens(cur.mode, waitingB, PreviewMode.DUAL, pair.cameraIdB)
        )

        _uiState.update { s ->
            s.copy(
                mode = PreviewMode.DUAL,
                selectedPair = pair,
                error = null,
                dualErrorA = null,
                dualErrorB = null,
            )
        }
        reopen()
    }

    fun swapDualFeeds() {
        triggerTransition(toDual = true, waitingA = false, waitingB = false)
        // Marked edited before the update so a stored layout that loads afterwards does not undo
        // the swap.
        pipSlotEdited = true
        // mainSlot flips between 0 and 1: 0 becomes 1, 1 becomes 0.
        val next = 1 - _uiState.value.mainSlot
        _uiState.update { s ->
            s.copy(mainSlot = next)
        }
        viewModelScope.launch { appSettingsStore.setPipMainSlot(next) }
    }

    fun cycleInsetCorner() {
        val next = nextInsetCorner(_uiState.value.insetCorner)
        pipCornerEdited = true
        _uiState.update { s -> s.copy(insetCorner = next) }
        viewModelScope.launch { appSettingsStore.setPipCorner(next) }
    }

    fun cycleInsetShape() {
        val next = nextInsetShape(_uiState.value.insetShape)
        pipShapeEdited = true
        _uiState.update { s -> s.copy(insetShape = next) }
        viewModelScope.launch { appSettingsStore.setPipShape(next) }
    }

    fun retry() {
        val s = _uiState.value
        // With no cameras or no selection for the current mode there is nothing to reopen, so the
        // list is reloaded instead.
        if (s.cameras.isEmpty() ||
            (s.mode == PreviewMode.SINGLE && s.selectedCameraId == null) ||
            (s.mode == PreviewMode.DUAL && s.selectedPair == null)
        ) {
            loadCameras()
            return
        }
        _uiState.update { it.copy(error = null, dualErrorA = null, dualErrorB = null) }
        reopen()
    }

    /** Reopen the cameras while the preview is active. */
    internal fun reopen() {
        // No-op while inactive. setActive(true) and onSurfacesReady reopen later.
        if (!_active.value) return
        reopenInternal()
    }

    internal fun reopenInternal() {
        when (_uiState.value.mode) {
            PreviewMode.DUAL -> reopenDual()
            PreviewMode.SINGLE -> reopenSingle()
        }
    }

    private fun reopenSingle() {
        val id = _uiState.value.selectedCameraId ?: return
        // A missing or invalid surface skips the open silently. onSurfacesReady reopens once
        // surfaces arrive.
        val surface = surfaceA ?: return
        if (!surface.surface.isValid) return
        // An unknown camera id falls back to sensor orientation 0.
        val camInfo = _uiState.value.cameras.firstOrNull { it.id == id }
        dualCameraController.openSingle(
            id,
            // Camera2 renders into the raw Surface.
            surface.surface,
            // Size the preview buffer to the camera's output.
            { w, h -> surface.setBufferSize(w, h) },
            { size ->
                _uiState.update { s ->
                    s.copy(
                        configA = PreviewConfig(
                            size.width,
                            size.height,
                            camInfo?.sensorOrientation ?: 0,
                            false
                        ),
                        error = null
                    )
                }
            },
            { msg -> _uiState.update { it.copy(configA = null, error = msg) } },
        )
    }

    private fun reopenDual() {
        val pair = _uiState.value.selectedPair ?: return
        val a = surfaceA ?: return
        val b = surfaceB ?: return
        // Dual needs both surfaces valid; one valid surface does not open a single feed.
        if (!a.surface.isValid || !b.surface.isValid) return
        val registry = _uiState.value.cameras
        val camA = registry.firstOrNull { it.id == pair.cameraIdA }
        val camB = registry.firstOrNull { it.id == pair.cameraIdB }
        dualCameraController.openDual(
            pair.cameraIdA,
            a.surface,
            { w, h -> a.setBufferSize(w, h) },
            { size ->
                _uiState.update { s ->
                    s.copy(
                        configA = PreviewConfig(
                            size.width,
                            size.height,
                            camA?.sensorOrientation ?: 0,
                            false
                        ),
                        dualErrorA = null
                    )
                }
            },
            { msg -> _uiState.update { it.copy(configA = null, dualErrorA = msg) } },
            pair.cameraIdB,
            b.surface,
            { w, h -> b.setBufferSize(w, h) },
            { size ->
                _uiState.update { s ->
                    s.copy(
                        configB = PreviewConfig(
                            size.width,
                            size.height,
                            camB?.sensorOrientation ?: 0,
                            false
                        ),
                        dualErrorB = null
                    )
                }
            },
            { msg -> _uiState.update { it.copy(configB = null, dualErrorB = msg) } },
        )
    }

    /**
     * Drives the torch. Records [_torchIntent] before calling the controller; the torch cannot be
     * turned on while privacy is active.
     */
    fun setTorch(on: Boolean) {
        // Turning the torch off is always allowed; only turning it on is blocked by privacy.
        if (on && _privacyActive.value) return
        // Already in the requested state.
        if (_torchIntent.value == on && _torchActive.value == on) return
        _torchIntent.value = on
        dualCameraController.setTorch(on)
    }

    /** Toggles the torch. Reads [_torchIntent] (the user's intent, not hardware state). */
    fun toggleTorch() = setTorch(!_torchIntent.value)

    /** Turns the torch off (camera switch, privacy, leaving the preview). */
    internal fun clearTorch() = setTorch(false)

    fun setZoomA(ratio: Float) {
        // Clamped to 1..maxZoomA; an unknown maximum pins the zoom at 1.
        val clamped = ratio.coerceIn(1f, _uiState.value.maxZoomA ?: 1f)
        _zoomA.value = clamped
        dualCameraController.setZoomA(clamped)
    }

    fun setZoomB(ratio: Float) {
        val clamped = ratio.coerceIn(1f, _uiState.value.maxZoomB ?: 1f)
        _zoomB.value = clamped
        dualCameraController.setZoomB(clamped)
    }

    private fun clearZoom() {
        _zoomA.value = 1f
        _zoomB.value = 1f
        dualCameraController.setZoomA(1f)
        dualCameraController.setZoomB(1f)
    }

    private val _rawScreenResumed = MutableStateFlow(false)
    internal val _screenResumed = MutableStateFlow(false)
    val screenResumed = _screenResumed.asStateFlow()

    init {
        // Debounced resume state, shaped by the background chat keep-alive setting.
        viewModelScope.launch {
            // The resume flag must hold for 1.5 s before it changes the bound state, shaped by the
            // keep-alive setting.
            debouncedScreenResumed(
                _rawScreenResumed,
                appSettingsStore.backgroundChatKeepAliveEnabled,
                SCREEN_RESUMED_DEBOUNCE_MS
            ).collect { bound ->
                if (_screenResumed.value == bound) return@collect
                _screenResumed.value = bound
                backgroundChatEngine.setAppResumed(bound)
            }
        }
    }

    /** Forward the lifecycle resumed flag from the Activity. */
    fun setScreenResumed(resumed: Boolean) {
        _rawScreenResumed.value = resumed
    }

    /** Left the preview screen. */
    fun reportNotAtPreview() {
        // Goes straight to the chat engine without touching _screenResumed.
        backgroundChatEngine.setAppResumed(false)
    }

    private val _chatVisible = MutableStateFlow(true)

    /** Whether the chat panel is shown. */
    fun setChatVisible(visible: Boolean) {
        _chatVisible.value = visible
    }

    private var backgroundChatTtsJob: Job? = null
    private var backgroundChatSocketsJob: Job? = null
    private var boundChatTts: ChatTts? = null

    /**
     * Speaks chat with the given [ChatTts] while the preview is resumed; once it is not, the engine
     * is shut down and [BackgroundChatEngine] speaks instead. Rumble and YouTube messages only count
     * while their chats are enabled.
     */
    fun bindBackgroundChatTts(
        chatTts: ChatTts,
        kickMessages: StateFlow<List<ChatMessage>>,
        twitchMessages: StateFlow<List<ChatMessage>>,
        rumbleMessages: StateFlow<List<ChatMessage>>,
        rumbleChatEnabled: StateFlow<Boolean>,
        youtubeMessages: StateFlow<List<ChatMessage>>,
        youtubeChatEnabled: StateFlow<Boolean>,
        chatTtsEnabled: StateFlow<Boolean>,
        chatTtsSkipEmotes: StateFlow<Boolean>,
        chatTtsSkipBots: StateFlow<Boolean>,
        chatTtsAnnounceSender: StateFlow<Boolean>,
        chatTtsSkipCommands: StateFlow<Boolean>,
        chatTtsVoiceName: StateFlow<String>,
        chatTtsRandomVoice: StateFlow<Boolean>,
        chatTtsSkipEmojis: StateFlow<Boolean>,
    ) {
        val previous = boundChatTts
        // Identity check: rebinding the same instance keeps the running collector and does not
        // shut the engine down.
        if (chatTts === previous) return
        boundChatTts = chatTts
        // The old collector is cancelled before shutdown so it cannot speak on a disposed engine.
        backgroundChatTtsJob?.cancel()
        // Dispose the old engine before launching the replacement collector.
        previous?.shutdown()
        // A disabled chat contributes an empty list, so its messages drop out of the merge without
        // stopping the other sources.
        val rumbleFiltered: Flow<List<ChatMessage>> =
            combine(rumbleMessages, rumbleChatEnabled, RumbleMessageFilter()::invoke)
        val youtubeFiltered: Flow<List<ChatMessage>> =
            combine(youtubeMessages, youtubeChatEnabled, YouTubeMessageFilter())
        // The four lists are merged by time, as the background chat engine merges them.
        val mergedMessages =
            combine(kickMessages, twitchMessages, rumbleFiltered, youtubeFiltered, ChatMessageMerger()::invoke)
        val active = _screenResumed
        // Kotlin's typed combine overloads take at most five flows, so the TTS settings are built
        // in stages. Each later stage copies one more field into the same TtsSettings.
        val settings5 =
            combine(
                chatTtsSkipEmotes,
                chatTtsSkipBots,
                chatTtsAnnounceSender,
                chatTtsSkipCommands,
                chatTtsVoiceName
            ) { skipEmotes, skipBots, announceSender, skipCommands, voiceName ->
                TtsSettings(skipEmotes, skipBots, announceSender, skipCommands, voiceName, randomVoice = false, skipEmojis = false)
            }
        val settings6 = combine(settings5, chatTtsRandomVoice, TtsRandomVoiceCopier())
        val settings7 = combine(settings6, chatTtsSkipEmojis, TtsSkipEmojisCopier())
        val settings =
            combine(
                settings7,
                appSettingsStore.chatTtsBannedWords,
                appSettingsStore.chatTtsMatchAction,
                appSettingsStore.chatTtsAsteriskAsMatch,
                TtsSettingsCopier()::invoke,
            )
        backgroundChatTtsJob = viewModelScope.launch {
            // Any change to messages, flags or settings re-emits the whole merged list; the loop
            // plans which lines are new.
            BackgroundChatTtsLoop(mergedMessages, chatTtsEnabled, active, settings, chatTts).run()
        }
    }

    /**
     * Turns the chat connections on while the preview is resumed and the chat is visible, and off
     * otherwise.
     */
    fun bindBackgroundChatSockets(
        setKickActive: (Boolean) -> Unit,
        setTwitchActive: (Boolean) -> Unit,
        setRumbleChatActive: (Boolean) -> Unit,
        setYoutubeChatActive: (Boolean) -> Unit,
    ) {
        // The old collector is cancelled so only the latest callbacks drive the sockets.
        backgroundChatSocketsJob?.cancel()
        backgroundChatSocketsJob =
            viewModelScope.launch {
                // Sockets toggle only on a change of the combined flag, not on every resume or
                // visibility emission.
                combine(_screenResumed, _chatVisible, ChatSocketsBothActive)
                    .distinctUntilChanged()
                    .collect(ChatSocketsActiveCollector(setKickActive, setTwitchActive, setRumbleChatActive, setYoutubeChatActive))
            }
    }

    internal data class TtsSettings(
        val skipEmotes: Boolean,
        val skipBots: Boolean,
        val announceSender: Boolean,
        val skipCommands: Boolean,
        val voiceName: String,
        val randomVoice: Boolean,
        val skipEmojis: Boolean,
        val bannedWords: Set<String> = emptySet(),
        val matchAction: TtsMatchAction = TtsMatchAction.SKIP_MESSAGE,
        val asteriskAsMatch: Boolean = false,
    )

    internal data class BackgroundTtsState(
        val messages: List<ChatMessage>,
        val enabled: Boolean,
        val active: Boolean,
        val settings: TtsSettings,
    )

    override fun onCleared() {
        super.onCleared()
        /**
         * Marked inactive before teardown so any reopen or mic update racing with it does nothing.
         */
        _active.value = false
        backgroundChatEngine.setAppResumed(false)
        /**
         * Dropped so no reopen can target the old surfaces.
         */
        surfaceA = null
        surfaceB = null
        micLevelMonitor.stop()
        streamController.release()
        dualCameraController.shutdown()
        engineHolder.release()
    }
}
