package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.gl.CameraFilter
import kotlin.math.roundToInt

/** Real-time camera effects: pick one, and how strong it is. */
@Composable
fun CameraFilterSettingsScreen(
    onBack: () -> Unit,
    viewModel: CameraFilterViewModel = hiltViewModel(),
) {
    val selection by viewModel.selection.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Camera filters", style = MaterialTheme.typography.titleLarge)
        Text(
            "A live effect on your camera, on the stream and the preview. \"None\" is off.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ChipChoice("Filter", CameraFilter.entries, selection.filter, { it.label }) { viewModel.setFilter(it) }
        // The stored strength is kept while "None" is picked.
        if (selection.filter != CameraFilter.NONE) {
            CommitSlider("Intensity", selection.intensity, 0f..1f, { "${(it * 100f).roundToInt()}%" }) { viewModel.setIntensity(it) }
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}
