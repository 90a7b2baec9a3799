package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.update.UpdateViewModel
import kotlin.math.roundToInt

/** The page a build without in-app updates is downloaded from. */
const val STREAM_DOWNLOAD_URL = "https://stream-app.example/download"

/** The release notes of every version. */
const val STREAM_CHANGELOG_URL = "https://stream-app.example/changelog"

/**
 * Settings screen: the running version, the launch-time check switch, and the update flow of
 * [UpdateViewModel] (check, download, install, with the install-permission and live-stream
 * holds). [onOpenManually] shows this version's "What's new" again.
 */
@Composable
fun UpdateSettingsScreen(
  onBack: () -> Unit,
  onOpenManually: () -> Unit,
  viewModel: UpdateViewModel = hiltViewModel(),
) {
  val context = LocalContext.current
  val status by viewModel.status.collectAsStateWithLifecycle()
  val autoCheck by viewModel.autoCheckEnabled.collectAsStateWithLifecycle()

  LaunchedEffect(Unit) { viewModel.markUpdatesScreenVisited() }
  // Coming back from the install-permission settings resumes a held install once it is allowed.
  val lifecycleOwner = LocalLifecycleOwner.current
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) viewModel.onInstallPermissionMaybeGranted()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Updates", style = MaterialTheme.typography.titleLarge)
    Text(
      "Version ${viewModel.currentVersionName} (${viewModel.currentVersionCode})",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Text("Check for updates at launch", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
      Switch(checked = autoCheck, onCheckedChange = { viewModel.setAutoCheckEnabled(it) })
    }

    if (!viewModel.isSupported) {
      Text(
        "This build can't install updates itself. Get new versions from the download page.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      TextButton(onClick = { openUrl(context, STREAM_DOWNLOAD_URL) }, content = openDownloadPageTextButton)
    }

    when (val current = status) {
      UpdateStatus.Idle -> Button(onClick = { viewModel.check() }, content = checkForUpdatesButton)
      UpdateStatus.Checking -> {
        Text("Checking for updates…")
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }
      UpdateStatus.UpToDate -> {
        Text("You're on the latest version.")
        Button(onClick = { viewModel.check() }, content = checkForUpdatesButton)
      }
      is UpdateStatus.Available -> {
        Text("Version ${current.manifest.versionName.ifBlank { "build ${current.manifest.versionCode}" }} is available.")
        if (viewModel.isSupported) {
          Button(onClick = { viewModel.download() }, content = downloadAndInstallButton)
        } else {
          Button(onClick = { openUrl(context, STREAM_DOWNLOAD_URL) }, content = openDownloadPageButton)
        }
      }
      is UpdateStatus.Downloading -> {
        val progress = current.progress
        if (progress == null) {
          Text("Downloading…")
          LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
          Text("Downloading… ${(progress * 100f).roundToInt()}%")
          LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
      }
      is UpdateStatus.NeedsInstallPermission -> {
        Text("Allow this app to install updates, then come back here to continue.")
        Button(
          onClick = { context.startActivity(viewModel.settingsIntentForInstallPermission()) },
          content = openSettingsButton,
        )
      }
      is UpdateStatus.ConfirmInstallWhileLive -> {
        Text("You're live. Installing now ends the stream.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Button(onClick = { viewModel.confirmInstallWhileLive() }, content = updateAnywayButton)
          OutlinedButton(onClick = { viewModel.reset() }, content = notNowOutlinedButton)
        }
      }
      UpdateStatus.Installing -> Text("Installing…")
      is UpdateStatus.Error -> {
        Text(current.message, color = MaterialTheme.colorScheme.error)
        Button(onClick = { viewModel.check() }, content = checkForUpdatesButton)
      }
    }

    OutlinedButton(onClick = onOpenManually, content = whatsNewOutlinedButton)
    TextButton(onClick = { openUrl(context, STREAM_CHANGELOG_URL) }, content = fullChangelogTextButton)
    TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp), content = backTextButton)
  }
}

/**
 * The launch-time prompt for a newer build: [onUpdate] downloads it in the app when
 * [canInstallInApp], else opens the download page.
 */
@Composable
fun UpdateAvailableDialog(
  versionLabel: String,
  canInstallInApp: Boolean,
  onUpdate: () -> Unit,
  onDismiss: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onDismiss,
    title = updateAvailableTitle,
    text = { Text("Version $versionLabel is ready.") },
    confirmButton = {
      Button(onClick = onUpdate, content = if (canInstallInApp) downloadAndInstallButton else openDownloadPageButton)
    },
    dismissButton = { TextButton(onClick = onDismiss, content = laterTextButton) },
  )
}
