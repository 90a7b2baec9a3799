/*
 * Renders the color grading screen from three view-model flows: the current selection, whether an
 * imported LUT exists, and the last import error. Preset chips and the optional imported-LUT chip
 * pick the look. The intensity slider appears only while a look applies. The document picker
 * passes the chosen URI to importCustomLut, and any error text can be tapped to clear it. The
 * slider keeps its drag position locally and reports only on release, so the view model gets one
 * intensity write per gesture.
 */
package com.meldenor.stream.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.LutSelection
import kotlin.math.roundToInt

/**
 * Color grading look picker: the built-in presets, the imported `.cube` LUT when one exists, an
 * import action for `.cube` files, and the look's intensity.
 */
@Composable
fun ColorGradeSettingsScreen(
  onBack: () -> Unit,
  viewModel: ColorGradeViewModel = hiltViewModel(),
) {
  // Each flow is collected only while the lifecycle is at least started, and every new value
  // recomposes the screen.
  val selection by viewModel.selection.collectAsStateWithLifecycle()
  val hasCustomLut by viewModel.hasCustomLut.collectAsStateWithLifecycle()
  val importError by viewModel.importError.collectAsStateWithLifecycle()

  // OpenDocument yields null when the user backs out of the picker, so a cancel triggers no
  // import.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
    if (uri != null) viewModel.importCustomLut(uri)
  }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Color grading", style = MaterialTheme.typography.titleLarge)
    Text(
      "A color look applied to your camera over the whole broadcast (preview and stream match). " +
        "Overlays aren't affected. \"None\" is off.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // A preset chip counts as selected only while the imported LUT is not in use, so preset and
      // imported chips are never highlighted together.
      LutPreset.entries.forEach { preset ->
        FilterChip(
          selected = !selection.useCustomLut && selection.preset == preset,
          onClick = { viewModel.setPreset(preset) },
          label = { Text(preset.label) },
        )
      }
      // This chip is shown only when an imported LUT exists. With useCustomLut true but no LUT
      // stored, no chip is highlighted.
      if (hasCustomLut) {
        FilterChip(
          selected = selection.useCustomLut,
          onClick = { viewModel.selectCustomLut() },
          // Chip for the imported LUT.
          label = { Text("Imported LUT") },
        )
      }
    }

    // Intensity only matters once a look is applied; hide it when "None" is selected.
    val hasLookInPlay =
      selection.useCustomLut || selection.preset != LutPreset.NONE
    // Preset NONE with no custom LUT hides the slider. The custom LUT shows it even when preset is
    // NONE.
    if (hasLookInPlay) {
      IntensitySlider(
        value = selection.intensity,
        onCommit = { viewModel.setIntensity(it) },
      )
    }

    TextButton(onClick = { picker.launch(arrayOf("*/*")) }) {
      Text(if (hasCustomLut) "Import a different .cube file…" else "Import a .cube file…")
    }
    // importError is a delegated property, so the null check cannot smart-cast it; orEmpty
    // supplies the non-null String Text needs.
    if (importError != null) {
      Text(
        importError.orEmpty(),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        modifier =
          Modifier
            .clickable { viewModel.clearImportError() },
      )
    }

    TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
  }
}

/**
 * A 0-100% intensity dial. Keeps the dragged value in local state and commits it on release.
 */
@Composable
private fun IntensitySlider(
  value: Float,
  onCommit: (Float) -> Unit,
) {
  // Keying remember on value resets the local copy whenever the committed intensity changes, so
  // the slider follows outside updates.
  var local by remember(value) { mutableFloatStateOf(value) }
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("Intensity", style = MaterialTheme.typography.titleMedium)
      // Display rounds the fraction, e.g. 0.456 × 100 = 45.6 → 46%.
      Text("${(local * 100f).roundToInt()}%", style = MaterialTheme.typography.bodyLarge)
    }
    // A drag from 0.2 to 0.8 updates local many times but calls onCommit once, with 0.8.
    Slider(
      value = local,
      onValueChange = { local = it },
      valueRange = 0f..1f,
      onValueChangeFinished = { onCommit(local) },
    )
  }
}
