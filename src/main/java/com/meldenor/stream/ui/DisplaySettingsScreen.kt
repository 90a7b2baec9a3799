package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.settings.TransitionSetting

/** Stabilization, the transition between sources, keep-awake and the privacy message. */
@Composable
fun DisplaySettingsScreen(
    onBack: () -> Unit,
    viewModel: DisplaySettingsViewModel = hiltViewModel(),
) {
    val stabilization by viewModel.videoStabilization.collectAsStateWithLifecycle()
    val transition by viewModel.sourceTransition.collectAsStateWithLifecycle()
    val keepScreenOn by viewModel.keepScreenOn.collectAsStateWithLifecycle()
    val privacyText by viewModel.privacyText.collectAsStateWithLifecycle()
    val privacyDraft = rememberTextDraft(privacyText)

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Display", style = MaterialTheme.typography.titleLarge)
        SwitchRow(
            "Video stabilization",
            stabilization,
            { viewModel.setVideoStabilization(it) },
            "Smooths handheld shake where the camera supports it; crops the picture slightly.",
        )
        HorizontalDivider()
        ChipChoice("Source transition", TransitionSetting.entries, transition, ::transitionLabel) {
            viewModel.setSourceTransition(it)
        }
        HorizontalDivider()
        SwitchRow(
            "Keep screen awake",
            keepScreenOn,
            { viewModel.setKeepScreenOn(it) },
            "Stops the screen from dimming and locking while the preview is open.",
        )
        HorizontalDivider()
        OutlinedTextField(
            value = privacyDraft.value,
            onValueChange = { privacyDraft.onValueChange(it.take(200)) },
            label = { Text("Privacy message") },
            supportingText = { Text("Shown to viewers over a black screen while privacy mode is on.") },
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            enabled = privacyDraft.value != privacyText,
            onClick = { viewModel.setPrivacyText(privacyDraft.value) },
        ) { Text("Save message") }

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

private fun transitionLabel(setting: TransitionSetting): String = when (setting) {
    TransitionSetting.NONE -> "None"
    TransitionSetting.CROSSFADE -> "Crossfade"
    TransitionSetting.SLIDE -> "Slide"
    TransitionSetting.ZOOM -> "Zoom"
    TransitionSetting.RANDOM -> "Random"
}
