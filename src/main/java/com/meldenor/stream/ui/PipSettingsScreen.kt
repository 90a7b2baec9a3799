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
import com.meldenor.stream.settings.PIP_MARGIN_MAX_PX
import kotlin.math.roundToInt

/** The dual-camera inset's distance from the edges; its corner, shape and main feed are set on the Preview. */
@Composable
fun PipSettingsScreen(
    onBack: () -> Unit,
    viewModel: PipSettingsViewModel = hiltViewModel(),
) {
    val layout by viewModel.layout.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Picture-in-picture", style = MaterialTheme.typography.titleLarge)
        Text(
            "How the second camera sits over the first while streaming both.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        CommitSlider("Edge spacing, horizontal", layout.marginHpx.toFloat(), 0f..PIP_MARGIN_MAX_PX.toFloat(), { "${it.roundToInt()}px" }) {
            viewModel.setMarginH(it.roundToInt())
        }
        CommitSlider("Edge spacing, vertical", layout.marginVpx.toFloat(), 0f..PIP_MARGIN_MAX_PX.toFloat(), { "${it.roundToInt()}px" }) {
            viewModel.setMarginV(it.roundToInt())
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}
