/*
 * Drives encrypted backup export and import through BackupViewModel and the system document
 * pickers. Export takes a password typed twice and hands it to the view model as a CharArray. It
 * then clears both fields and opens a create-document picker, whose result either runs the export
 * or drops the staged password. Import opens a password prompt for a document picked here or
 * passed in as importUri, and the prompt's result starts the import. The view model's state
 * disables the buttons while working and shows a result message that a tap clears.
 */
package com.meldenor.stream.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Settings screen: export the settings and stream profiles as a password-encrypted file, or
 * import one. [importUri] is a backup the app was opened with; it opens the import password
 * prompt at once and is handed back through [onImportConsumed].
 */
@Composable
fun BackupSettingsScreen(
  onBack: () -> Unit,
  importUri: Uri? = null,
  onImportConsumed: () -> Unit = {},
  viewModel: BackupViewModel = hiltViewModel(),
) {
  // Working, Success and Error from the view model drive the progress bar, the result text and
  // which buttons are enabled.
  val state by viewModel.state.collectAsStateWithLifecycle()
  // Password fields live in remember, not rememberSaveable, so they are lost on a configuration
  // change or process death instead of being saved to the instance state.
  var exportPassword by remember { mutableStateOf("") }
  var exportConfirm by remember { mutableStateOf("") }
  // The document whose password is being asked for.
  var pendingImport by remember { mutableStateOf<Uri?>(null) }

  // The password is staged before the picker opens; a dismissed picker abandons it.
  val exportLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
      if (uri != null) viewModel.exportTo(uri) else viewModel.cancelStagedExport()
    }
  // A dismissed picker returns null and leaves any pending prompt as it was.
  val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
    if (uri != null) pendingImport = uri
  }

  // Keyed on importUri, so the effect reruns only when a new URI arrives; onImportConsumed lets
  // the caller clear it so the same URI does not reopen the prompt.
  LaunchedEffect(importUri) {
    if (importUri != null) {
      pendingImport = importUri
      onImportConsumed()
    }
  }

  // An empty confirm field is not flagged, so no error shows before the user starts typing it; the
  // button still needs both fields to match.
  val mismatch = exportConfirm.isNotEmpty() && exportConfirm != exportPassword
  val working = state is BackupViewModel.State.Working

  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Backup & restore", style = MaterialTheme.typography.titleLarge)
    Text(
      "Saves your settings and stream profiles (including stream keys) to one file, encrypted " +
        "with a password you choose. The password isn't stored anywhere: without it the file " +
        "can't be restored.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Text("Export", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
      value = exportPassword,
      onValueChange = { exportPassword = it },
      label = { Text("Password") },
      singleLine = true,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
      modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
      value = exportConfirm,
      onValueChange = { exportConfirm = it },
      label = { Text("Repeat password") },
      singleLine = true,
      isError = mismatch,
      supportingText = { if (mismatch) Text("The passwords don't match.") },
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
      modifier = Modifier.fillMaxWidth(),
    )
    // Both fields are cleared before the picker opens, so afterwards the password is held only by
    // the view model; the file name is only the suggestion the picker starts with.
    Button(
      enabled = !working && exportPassword.isNotEmpty() && exportConfirm == exportPassword,
      onClick = {
        viewModel.stageExportPassword(exportPassword.toCharArray())
        exportPassword = ""
        exportConfirm = ""
        exportLauncher.launch("meldenor-stream-backup.bin")
      },
    ) { Text("Export backup…") }

    Text("Restore", style = MaterialTheme.typography.titleMedium)
    Text(
      "Replaces your settings and stream profiles with the ones in the backup.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The picker accepts files of any type; the chosen URI is not acted on until a password is
    // given.
    OutlinedButton(enabled = !working, onClick = { importLauncher.launch(arrayOf("*/*")) }) {
      Text("Import backup…")
    }
    // Picking or receiving another document while the prompt is open replaces pendingImport, so
    // the import goes to the newest one; both outcomes clear it and close the prompt.
    pendingImport?.let { uri ->
      ImportPasswordPrompt(
        onImport = { password ->
          pendingImport = null
          viewModel.import(uri, password)
        },
        onCancel = { pendingImport = null },
      )
    }

    // Idle shows nothing; Success and Error stay visible until tapped, which calls clearResult.
    when (val s = state) {
      BackupViewModel.State.Idle -> Unit
      BackupViewModel.State.Working -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      is BackupViewModel.State.Success -> Text(
        s.message,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.clickable { viewModel.clearResult() },
      )
      is BackupViewModel.State.Error -> Text(
        s.message,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.clickable { viewModel.clearResult() },
      )
    }

    TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
  }
}

/**
 * Asks for the backup's password; the typed text leaves the prompt only as a [CharArray], which
 * the view model zero-fills.
 */
@Composable
private fun ImportPasswordPrompt(
  onImport: (CharArray) -> Unit,
  onCancel: () -> Unit,
) {
  // This state exists only while pendingImport is non-null; closing the prompt removes it from
  // composition and drops the typed text.
  var password by remember { mutableStateOf("") }
  OutlinedTextField(
    value = password,
    onValueChange = { password = it },
    label = { Text("Backup password") },
    singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    modifier = Modifier.fillMaxWidth(),
  )
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    TextButton(onClick = onCancel) { Text("Cancel") }
    // Import stays disabled on an empty password; Cancel passes nothing to the view model.
    Button(enabled = password.isNotEmpty(), onClick = { onImport(password.toCharArray()) }) { Text("Import") }
  }
}
