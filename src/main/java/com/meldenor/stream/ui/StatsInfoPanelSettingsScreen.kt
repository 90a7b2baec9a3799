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

/** The stats/info panel over the preview: on or off, which readouts it shows, and the temperature unit. */
@Composable
fun StatsInfoPanelSettingsScreen(
    onBack: () -> Unit,
    viewModel: StatsInfoPanelSettingsViewModel = hiltViewModel(),
) {
    val showPanel by viewModel.showStatsInfoPanel.collectAsStateWithLifecycle()
    val showBattery by viewModel.showBatteryStats.collectAsStateWithLifecycle()
    val showNetwork by viewModel.showNetworkStreamStats.collectAsStateWithLifecycle()
    val fahrenheit by viewModel.useFahrenheitTemp.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Stats/Info Panel", style = MaterialTheme.typography.titleLarge)
        SwitchRow("Show stats/info panel", showPanel, { viewModel.setShowStatsInfoPanel(it) }, "A small readout over the preview; never on the stream.")
        // The readouts keep their choice while the panel is off.
        if (showPanel) {
            SwitchRow("Battery", showBattery, { viewModel.setShowBatteryStats(it) }, "Charge, temperature and charging state.")
            SwitchRow("Network/stream", showNetwork, { viewModel.setShowNetworkStreamStats(it) }, "Bitrate, network type and stream state.")
            SwitchRow("Temperature in °F", fahrenheit, { viewModel.setUseFahrenheitTemp(it) })
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}
