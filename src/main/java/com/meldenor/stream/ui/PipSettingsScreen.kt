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
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.settings.PIP_MARGIN_MAX_PX
import kotlin.math.roundToInt

/** The dual-camera inset: its corner, shape, which feed fills the frame, and its distance from the edges. */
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
        ChipChoice("Corner", InsetCorner.entries, layout.corner, ::cornerLabel) { viewModel.setCorner(it) }
        ChipChoice("Shape", InsetShape.entries, layout.shape, ::shapeLabel) { viewModel.setShape(it) }
        ChipChoice("Main feed", listOf(0, 1), layout.mainSlot, { if (it == 0) "Camera A" else "Camera B" }) { viewModel.setMainSlot(it) }
        CommitSlider("Edge spacing, horizontal", layout.marginHpx.toFloat(), 0f..PIP_MARGIN_MAX_PX.toFloat(), { "${it.roundToInt()}px" }) {
            viewModel.setMarginH(it.roundToInt())
        }
        CommitSlider("Edge spacing, vertical", layout.marginVpx.toFloat(), 0f..PIP_MARGIN_MAX_PX.toFloat(), { "${it.roundToInt()}px" }) {
            viewModel.setMarginV(it.roundToInt())
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

private fun cornerLabel(corner: InsetCorner): String = when (corner) {
    InsetCorner.TOP_LEFT -> "Top left"
    InsetCorner.TOP_RIGHT -> "Top right"
    InsetCorner.BOTTOM_RIGHT -> "Bottom right"
    InsetCorner.BOTTOM_LEFT -> "Bottom left"
}

private fun shapeLabel(shape: InsetShape): String = when (shape) {
    InsetShape.FILL -> "Rectangle"
    InsetShape.ROUNDED -> "Rounded"
    InsetShape.CIRCLE -> "Circle"
}
