/*
 * Top-level composable that decides what the app shows. An externally requested backup-import
 * overlay comes first, then a camera-permission gate, then one screen picked from an in-memory
 * AppScreen state. Control runs top to bottom with early returns, so the overlay and the gate each
 * suppress everything below them, including the navigation state and the what's-new and update
 * dialogs. Screen changes are plain writes to the remembered screen variable, made from callbacks
 * and the back handler. The launch update prompt is coordinated through UpdateViewModel's arming
 * flag, which the launch effect, status changes, navigation and the dialog's buttons all set or
 * clear.
 */
package com.meldenor.stream.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.update.UpdateViewModel
import com.meldenor.stream.whatsnew.WhatsNewDialog
import com.meldenor.stream.whatsnew.WhatsNewViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.snapshotFlow

/**
 * Upper bound on how long a pending auto-start waits for the camera grant before it is consumed
 * without starting; 5000 ms is five seconds.
 */
private const val AUTO_START_PERMISSION_WAIT_MS = 5000L

/**
 * Asked for as one batch by the permission gate; notifications are added only on API 33 (TIRAMISU)
 * and up, where POST_NOTIFICATIONS is a runtime permission. Only CAMERA decides whether the gate
 * lets the app through, so a denied microphone or notification still passes.
 */
private val REQUESTED_PERMISSIONS = buildList {
    add(Manifest.permission.CAMERA)
    add(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/**
 * @param autoStartRequested an auto-start request. If camera permission is not granted within
 * [AUTO_START_PERMISSION_WAIT_MS], the request is consumed without starting.
 */
@Composable
fun AppRoot(
    importUri: Uri? = null,
    onImportUriConsumed: () -> Unit = {},
    autoStartRequested: Boolean = false,
    onAutoStartConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Seeded from the current grant so a user who already allowed the camera never sees the gate
    // on first composition.
    var hasPermissions by remember { mutableStateOf(cameraGranted(context)) }
    // The camera grant is re-read after the permission dialog returns and on every resume, so a
    // change made in system settings is picked up too.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored and CAMERA is read again directly, so granting only the
        // microphone leaves the gate in place.
        hasPermissions = cameraGranted(context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasPermissions = cameraGranted(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // An externally supplied backup import, shown as an overlay rather than as an AppScreen
    // destination.
    var pendingImportUri by remember { mutableStateOf<Uri?>(null) }
    var showImport by remember { mutableStateOf(false) }

    // The incoming uri is copied into local state and the caller is told at once that it was
    // consumed, so it is not delivered again; when the caller then clears importUri to null the
    // effect reruns and does nothing.
    LaunchedEffect(importUri) {
        if (importUri != null) {
            pendingImportUri = importUri
            showImport = true
            onImportUriConsumed()
        }
    }

    BackHandler(showImport) {
        showImport = false
        pendingImportUri = null
    }

    // While the overlay is up, nothing below it is composed, including the permission gate and the
    // preview. The view model is therefore told the preview is not showing, and any auto-start
    // request is consumed rather than left pending.
    if (showImport) {
        val appRootViewModel = hiltViewModel<AppRootViewModel>()
        LaunchedEffect(Unit) {
            appRootViewModel.reportNotAtPreview()
        }
        // Keyed on the flag, so a request that arrives while the overlay is already open is
        // consumed as well.
        LaunchedEffect(autoStartRequested) {
            if (autoStartRequested) onAutoStartConsumed()
        }
        // onImportConsumed clears only the uri and keeps the overlay open, so the backup screen
        // receives the import uri a single time.
        BackupSettingsScreen(
            onBack = {
                showImport = false
                pendingImportUri = null
            },
            importUri = pendingImportUri,
            onImportConsumed = { pendingImportUri = null },
        )
        return
    }

    // Give the user a bounded time to grant the camera; if it is still missing afterwards the
    // auto-start request is dropped.
    LaunchedEffect(autoStartRequested, hasPermissions) {
        // Example: a request arrives without a camera grant, so the effect waits up to 5000 ms. A
        // grant inside that window changes hasPermissions, a key, which restarts this effect; the
        // early return then leaves the request for PreviewScreen. If the wait times out, the state
        // is read again and the request is consumed.
        if (!autoStartRequested || hasPermissions) return@LaunchedEffect
        withTimeoutOrNull(AUTO_START_PERMISSION_WAIT_MS) {
            snapshotFlow { hasPermissions }.first { it }
        }
        if (autoStartRequested && !hasPermissions) onAutoStartConsumed()
    }

    if (!hasPermissions) {
        val appRootViewModel = hiltViewModel<AppRootViewModel>()
        LaunchedEffect(Unit) {
            appRootViewModel.reportNotAtPreview()
        }
        PermissionGate(onRequest = { permissionLauncher.launch(REQUESTED_PERMISSIONS) })
        return
    }

    // Registered only once the camera gate has passed, and its result is ignored. The effect below
    // asks once, on API 33 and up, when this part of the composition is entered and notifications
    // are still denied.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val themeViewModel = hiltViewModel<ThemeViewModel>()
    // Every visit past the gate starts on Preview; this state is created below the early returns,
    // so it is not kept while the overlay or the gate is showing.
    var screen by remember { mutableStateOf(AppScreen.Preview) }
    // An auto-start request always brings the Preview screen back into view.
    LaunchedEffect(autoStartRequested) {
        if (autoStartRequested) screen = AppScreen.Preview
    }
    // The system back gesture walks back out through the settings hierarchy instead of
    // closing the app: a sub-screen returns to Settings home, and Settings home returns to
    // Preview. On the Preview screen itself back is left unhandled, which still closes the app.
    BackHandler(enabled = screen != AppScreen.Preview) {
        // The else branch covers SettingsHome. A new sub-screen left out of this list would send
        // back straight to Preview instead of to Settings home.
        screen = when (screen) {
            AppScreen.StreamProfiles,
            AppScreen.Appearance,
            AppScreen.Chat,
            AppScreen.WebSources,
            AppScreen.AdaptiveBitrate,
            AppScreen.Display,
            AppScreen.StatsInfoPanel,
            AppScreen.Pip,
            AppScreen.ColorGrade,
            AppScreen.CameraFilters,
            AppScreen.Backup,
            AppScreen.Updates,
            AppScreen.Licenses,
            -> AppScreen.SettingsHome
            else -> AppScreen.Preview
        }
    }
    val whatsNewViewModel = hiltViewModel<WhatsNewViewModel>()
    val whatsNewContent by whatsNewViewModel.content.collectAsStateWithLifecycle()
    // The dialog is shown whenever the view model exposes content; the value it hands back on
    // dismissal is passed through to dismiss.
    whatsNewContent?.let { content ->
        WhatsNewDialog(content) { whatsNewViewModel.dismiss(it) }
    }

    // The silent background update check. Hoisted here rather than living in
    // UpdateSettingsScreen, which is only composed while it is shown, so the update prompt can
    // appear outside the Updates page.
    val updateViewModel = hiltViewModel<UpdateViewModel>()
    val updateStatus by updateViewModel.status.collectAsStateWithLifecycle()
    val autoUpdateCheckEnabled by updateViewModel.autoCheckEnabled.collectAsStateWithLifecycle()
    val autoCheckArmed by updateViewModel.autoPromptArmed.collectAsStateWithLifecycle()

    // Reruns when the preference or the screen changes. tryArmLaunchCheck is told whether the user
    // is already on Updates, and only when it returns true is the arm set before check(), so the
    // status effects below see the armed flag.
    LaunchedEffect(autoUpdateCheckEnabled, screen) {
        if (updateViewModel.tryArmLaunchCheck(autoUpdateCheckEnabled, screen == AppScreen.Updates)) {
            updateViewModel.setAutoPromptArmed(true)
            updateViewModel.check()
        }
    }
    // Disarm if the check found nothing (or failed) — no prompt is coming. This does NOT touch the
    // persisted auto-check preference, only the one-launch arming.
    LaunchedEffect(updateStatus) {
        // Example: Checking followed by Available keeps the arm so the prompt can show; Checking
        // followed by any other status clears it.
        if (autoCheckArmed && updateStatus !is UpdateStatus.Available && updateStatus !is UpdateStatus.Checking) {
            updateViewModel.setAutoPromptArmed(false)
        }
    }
    // Visiting the Updates screen manually hands the status off to the full Updates UI; consume
    // the arm so the dialog cannot resurface later in the same process.
    LaunchedEffect(screen, autoCheckArmed) {
        if (screen == AppScreen.Updates && autoCheckArmed) {
            // Wait for a pending check to resolve before disarming.
            if (updateStatus is UpdateStatus.Checking) {
                snapshotFlow { updateStatus }
                    .first { it !is UpdateStatus.Checking }
            }
            updateViewModel.setAutoPromptArmed(false)
        }
    }

    // The prompt needs all four conditions: an Available status, an armed check, no what's-new
    // dialog on screen, and the Preview screen. A what's-new dialog therefore takes precedence,
    // and the prompt can appear after it is dismissed if the check is still armed.
    val availableUpdate = updateStatus as? UpdateStatus.Available
    val showUpdatePrompt =
        availableUpdate != null &&
            autoCheckArmed &&
            whatsNewContent == null &&
            screen == AppScreen.Preview
    if (showUpdatePrompt) {
        // A blank versionName falls back to the version code, so a blank name with code 42 shows
        // "build 42".
        UpdateAvailableDialog(
            versionLabel = availableUpdate!!.manifest.versionName.ifBlank { "build ${availableUpdate.manifest.versionCode}" },
            canInstallInApp = updateViewModel.isSupported,
            onUpdate = {
                updateViewModel.setAutoPromptArmed(false)
                screen = AppScreen.Updates
                if (updateViewModel.isSupported) {
                    // onUpdate disarms and moves to Updates first, so the prompt cannot reappear
                    // while the download runs or while the download page is open.
                    updateViewModel.download()
                } else {
                    openUrl(context, STREAM_DOWNLOAD_URL)
                }
            },
            onDismiss = {
                updateViewModel.setAutoPromptArmed(false)
                updateViewModel.reset()
            },
        )
    }
    // These view models are read only to build the one-line summaries on the settings landing
    // screen.
    val themeMode by themeViewModel.themeMode.collectAsStateWithLifecycle()

    val chatViewModel = hiltViewModel<KickChatViewModel>()
    val chatSlug by chatViewModel.slug.collectAsStateWithLifecycle()
    val twitchViewModel = hiltViewModel<TwitchChatViewModel>()
    val twitchChannel by twitchViewModel.channel.collectAsStateWithLifecycle()
    val abrViewModel = hiltViewModel<AdaptiveBitrateViewModel>()
    val abrEnabled by abrViewModel.enabled.collectAsStateWithLifecycle()

    val pipViewModel = hiltViewModel<PipSettingsViewModel>()
    val pipLayout by pipViewModel.layout.collectAsStateWithLifecycle()
    val statsInfoPanelViewModel = hiltViewModel<StatsInfoPanelSettingsViewModel>()
    val showStatsInfoPanel by statsInfoPanelViewModel.showStatsInfoPanel.collectAsStateWithLifecycle()
    val showBatteryStats by statsInfoPanelViewModel.showBatteryStats.collectAsStateWithLifecycle()
    val showNetworkStreamStats by statsInfoPanelViewModel.showNetworkStreamStats.collectAsStateWithLifecycle()

    // Exactly one screen is composed for each AppScreen value; every sub-screen's onBack returns
    // to SettingsHome, matching the back handler above.
    when (screen) {
        AppScreen.StreamProfiles -> StreamSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.Appearance -> AppearanceScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.Chat -> ChatSettingsScreen(
            onBack = { screen = AppScreen.SettingsHome },
        )
        AppScreen.WebSources -> WebSourcesScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.AdaptiveBitrate -> AdaptiveBitrateSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.Display -> DisplaySettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.StatsInfoPanel -> StatsInfoPanelSettingsScreen(
            onBack = { screen = AppScreen.SettingsHome },
        )
        AppScreen.Pip -> PipSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.ColorGrade -> ColorGradeSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.CameraFilters -> CameraFilterSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        // Opened from settings, the backup screen gets no import uri, unlike the overlay path
        // above.
        AppScreen.Backup -> BackupSettingsScreen(onBack = { screen = AppScreen.SettingsHome })
        AppScreen.Updates -> UpdateSettingsScreen(
            onBack = { screen = AppScreen.SettingsHome },
            onOpenManually = whatsNewViewModel::openManually,
        )
        AppScreen.Licenses -> LicensesScreen(onBack = { screen = AppScreen.SettingsHome })
        // Only Preview receives the auto-start request, so a request pulls the user here through
        // the effect above before it can be acted on.
        AppScreen.Preview -> PreviewScreen(
            onOpenSettings = { screen = AppScreen.SettingsHome },
            autoStartRequested = autoStartRequested,
            onAutoStartConsumed = onAutoStartConsumed,
        )
        // Summaries are rebuilt on each recomposition from the collected flows; for example, a
        // Kick slug with a blank Twitch channel yields a chat summary of "Kick".
        AppScreen.SettingsHome -> SettingsLandingScreen(
            onBack = { screen = AppScreen.Preview },
            onOpenStreamProfiles = { screen = AppScreen.StreamProfiles },
            onOpenAppearance = { screen = AppScreen.Appearance },
            onOpenChat = { screen = AppScreen.Chat },
            onOpenWebSources = { screen = AppScreen.WebSources },
            onOpenAdaptiveBitrate = { screen = AppScreen.AdaptiveBitrate },
            onOpenDisplay = { screen = AppScreen.Display },
            onOpenPip = { screen = AppScreen.Pip },
            onOpenColorGrade = { screen = AppScreen.ColorGrade },
            onOpenCameraFilters = { screen = AppScreen.CameraFilters },
            onOpenBackup = { screen = AppScreen.Backup },
            onOpenUpdates = { screen = AppScreen.Updates },
            onOpenLicenses = { screen = AppScreen.Licenses },
            onOpenStatsInfoPanel = { screen = AppScreen.StatsInfoPanel },
            themeSummary = themeMode.label,
            chatSummary = chatSummary(
                kickSlug = chatSlug,
                twitchChannel = twitchChannel,
            ),
            adaptiveBitrateSummary = if (abrEnabled) "On" else "Off",
            displaySummary = "Stabilization, transitions, keep-awake, privacy message",
            pipSummary = "Edge spacing ${pipLayout.marginHpx}×${pipLayout.marginVpx}px",
            statsInfoPanelSummary = statsInfoPanelSummary(showStatsInfoPanel, showBatteryStats, showNetworkStreamStats),
        )
    }
}

/**
 * Checks CAMERA alone; this is the only permission that decides between the gate and the app.
 */
private fun cameraGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

private fun chatSummary(
    kickSlug: String,
    twitchChannel: String,
): String {
    // A whitespace-only value counts as unset. When both are set the result is "Kick + Twitch",
    // and when neither is set it is "Off".
    val parts = buildList {
        if (kickSlug.isNotBlank()) add("Kick")
        if (twitchChannel.isNotBlank()) add("Twitch")
    }
    return when {
        parts.isEmpty() -> "Off"
        else -> parts.joinToString(" + ")
    }
}

/**
 * "Off" when the feature itself is disabled; otherwise names which readouts it shows.
 */
private fun statsInfoPanelSummary(
    showPanel: Boolean,
    showBattery: Boolean,
    showNetworkStreamStats: Boolean,
): String = when {
    // The order of the branches matters: with the panel on, battery on and network off, the result
    // is "Battery only", while both readouts on gives plain "On".
    !showPanel -> "Off"
    showBattery && showNetworkStreamStats -> "On"
    showBattery -> "Battery only"
    showNetworkStreamStats -> "Network/stream only"
    else -> "On (no readouts selected)"
}

/**
 * The button only launches the request; the gate goes away when the launcher callback or a resume
 * reads the camera grant again.
 */
@Composable
private fun PermissionGate(onRequest: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Camera access is required to preview. Microphone is requested for streaming later.")
        Button(onClick = onRequest, modifier = Modifier.padding(top = 16.dp)) {
            Text("Grant camera & microphone")
        }
    }
}
