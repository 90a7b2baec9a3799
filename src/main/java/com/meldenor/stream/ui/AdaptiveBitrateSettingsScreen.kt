/*
 * Renders the adaptive-bitrate settings from the view model's state flows, holding the floor and
 * cap text in local drafts that are parsed into integers on every recomposition. Those parsed
 * values drive the error state, the supporting hints and whether Apply is enabled. The switch
 * calls setEnabled at once, while floor and cap reach the view model only when Apply passes both
 * parsed values to setBounds, followed by onBack.
 */
package com.meldenor.stream.ui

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.settings.AdaptiveBitratePrefs

/**
 * Settings screen: toggle adaptive bitrate and set the floor/cap it shifts the encoder within.
 */
@Composable
fun AdaptiveBitrateSettingsScreen(
  onBack: () -> Unit,
  viewModel: AdaptiveBitrateViewModel = hiltViewModel(),
) {
  val enabled by viewModel.enabled.collectAsStateWithLifecycle()
  val minKbps by viewModel.minKbps.collectAsStateWithLifecycle()
  val maxKbps by viewModel.maxKbps.collectAsStateWithLifecycle()
  val profileKbps by viewModel.profileBitrateKbps.collectAsStateWithLifecycle()

  val floor = rememberTextDraft(minKbps.toString())
  // A stored cap of zero or less starts the draft blank, and a blank cap parses back to 0 below.
  val cap = rememberTextDraft(if (maxKbps > 0) maxKbps.toString() else "")

  // Empty, zero or unparseable text falls back to the default floor, so a cleared field still
  // yields a usable number: "" gives DEFAULT_MIN_BITRATE_KBPS, and "800" gives 800.
  val floorInt = floor.value.toIntOrNull()?.takeIf { it > 0 } ?: AdaptiveBitratePrefs.DEFAULT_MIN_BITRATE_KBPS
  val capInt = cap.value.toIntOrNull() ?: 0
  // An error shows only while enabled and the cap is positive but under the floor. With a floor of
  // 1000, a cap of 500 is an error, while 0 (blank) and 1000 are not.
  val capError = enabled && capInt in 1..floorInt.dec()
  // A floor above the active profile's configured bitrate gets capped to it; warn about that
  // whenever the profile bitrate is known (greater than 0).
  val floorAboveProfile = profileKbps > 0 && floorInt > profileKbps

  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Adaptive bitrate", style = MaterialTheme.typography.titleLarge)
    Text(
      "When on, the stream automatically lowers its video bitrate if the network can't keep up " +
        "(and raises it back when the connection recovers), staying between the floor and your " +
        "profile's configured bitrate. Reduces dropped frames and disconnects on shaky uplinks. " +
        "Applies to every stream profile.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Text("Adaptive bitrate", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
      // This writes to the view model immediately and does not wait for Apply.
      Switch(checked = enabled, onCheckedChange = { viewModel.setEnabled(it) })
    }

    if (!enabled) {
      Text(
        "The floor and cap apply only while adaptive bitrate is on. With it off, the stream runs " +
          "at your profile's configured bitrate (under the thermal ceiling).",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

    OutlinedTextField(
      value = floor.value,
      onValueChange = { floor.onValueChange(it.filter(Char::isDigit).take(6)) },
      enabled = enabled,
      label = { Text("Floor (kbps)") },
      singleLine = true,
      isError = false,
      supportingText = {
        if (floorAboveProfile) {
          // When the warning applies, it replaces the usual floor hint, so only one hint shows at
          // a time.
          Text("Above your active profile bitrate ($profileKbps kbps) \u2014 it'll be capped to that.")
        } else {
          Text("The stream won't drop below this floor.")
        }
      },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      modifier = Modifier.fillMaxWidth(),
    )

    OutlinedTextField(
      value = cap.value,
      onValueChange = { cap.onValueChange(it.filter(Char::isDigit).take(6)) },
      enabled = enabled,
      label = { Text("Cap (kbps, optional)") },
      singleLine = true,
      isError = capError,
      supportingText = {
        if (capError) Text("Cap must be at or above the floor ($floorInt kbps).")
        else Text("Optional cap below your profile bitrate. Leave blank for no extra cap.")
      },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      modifier = Modifier.fillMaxWidth(),
    )

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      TextButton(onClick = onBack) { Text("Cancel") }
      Button(
        enabled = !enabled || !capError,
        onClick = { viewModel.setBounds(floorInt, capInt); onBack() },
      ) { Text("Apply") }
    }
  }
}
