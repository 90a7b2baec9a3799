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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodec
import com.meldenor.stream.core.streaming.shortLabel

/** Output sizes offered for a profile, as (width, height). */
private val RESOLUTIONS = listOf(854 to 480, 1280 to 720, 1920 to 1080)

/**
 * Stream profiles: the list with the selected one marked, and an editor for a new or existing
 * profile (name, destination and key, protocol, codec, resolution, bitrate).
 */
@Composable
fun StreamSettingsScreen(
    onBack: () -> Unit,
    viewModel: StreamSettingsViewModel = hiltViewModel(),
) {
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedProfileId.collectAsStateWithLifecycle()
    // The profile being edited; a blank id is one not yet saved.
    var editing by remember { mutableStateOf<StreamProfile?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Stream profiles", style = MaterialTheme.typography.titleLarge)
        val current = editing
        if (current != null) {
            ProfileEditor(
                profile = current,
                onSave = { viewModel.save(it); editing = null },
                onCancel = { editing = null },
            )
            return@Column
        }
        if (profiles.isEmpty()) {
            Text(
                "No profiles yet. Add one with your ingest URL and stream key.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // With no stored selection (or a removed one) the first profile is the one that streams.
        val activeId = profiles.firstOrNull { it.id == selectedId }?.id ?: profiles.firstOrNull()?.id
        profiles.forEachIndexed { index, profile ->
            if (index > 0) HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = profile.id == activeId, onClick = { viewModel.select(profile.id) })
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.label, style = MaterialTheme.typography.titleMedium)
                    val settings = profile.settings
                    Text(
                        "${settings.url.ifBlank { "No destination" }} · ${settings.codec.shortLabel} · ${settings.height}p · ${settings.videoBitrateKbps} kbps",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                TextButton(onClick = { editing = profile }) { Text("Edit") }
                TextButton(onClick = { viewModel.remove(profile.id) }) { Text("Remove") }
            }
        }
        Button(onClick = { editing = StreamProfile("", "", StreamSettings()) }) { Text("Add profile") }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

@Composable
private fun ProfileEditor(profile: StreamProfile, onSave: (StreamProfile) -> Unit, onCancel: () -> Unit) {
    var name by remember(profile) { mutableStateOf(profile.name) }
    var url by remember(profile) { mutableStateOf(profile.settings.url) }
    var key by remember(profile) { mutableStateOf(profile.settings.streamKey) }
    var bonding by remember(profile) { mutableStateOf(profile.settings.bonding) }
    var codec by remember(profile) { mutableStateOf(profile.settings.codec) }
    var size by remember(profile) { mutableStateOf(profile.settings.width to profile.settings.height) }
    var bitrate by remember(profile) { mutableStateOf(profile.settings.videoBitrateKbps.toString()) }
    // Errors show once Save was tried, and clear as the field is fixed.
    var triedSave by remember(profile) { mutableStateOf(false) }

    val protocol = protocolOf(url)
    val settings = profile.settings.copy(
        url = url.trim(),
        streamKey = key.trim(),
        bonding = bonding && protocol == StreamProtocol.SRT,
        codec = codec,
        width = size.first,
        height = size.second,
        videoBitrateKbps = bitrate.toIntOrNull() ?: 0,
    )
    val urlError = when {
        url.isBlank() -> "Enter the destination URL."
        !settings.isStartable() -> "Use rtmp://host/app, rtmps://host/app or srt://host:port."
        else -> null
    }
    val bitrateError = if (settings.videoBitrateKbps <= 0) "Enter the video bitrate in kbps." else null

    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text("Profile name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    ChipChoice("Protocol", StreamProtocol.entries, protocol, { it.label }) { url = withScheme(url, it) }
    OutlinedTextField(
        value = url,
        onValueChange = { url = it },
        label = { Text("Destination URL") },
        singleLine = true,
        isError = triedSave && urlError != null,
        supportingText = { if (triedSave && urlError != null) Text(urlError) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = key,
        onValueChange = { key = it },
        label = { Text("Stream key") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
    if (protocol == StreamProtocol.SRT) {
        SwitchRow(
            "Bond connections (SRTLA)",
            bonding,
            { bonding = it },
            "Spread the stream over Wi-Fi, cellular and USB links; the server must speak SRTLA.",
        )
    }
    ChipChoice("Codec", VideoCodec.entries, codec, { it.shortLabel }) { codec = it }
    ChipChoice("Resolution", RESOLUTIONS, size, { "${it.second}p" }) { size = it }
    OutlinedTextField(
        value = bitrate,
        onValueChange = { bitrate = it.filter(Char::isDigit).take(6) },
        label = { Text("Video bitrate (kbps)") },
        singleLine = true,
        isError = triedSave && bitrateError != null,
        supportingText = { if (triedSave && bitrateError != null) Text(bitrateError) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onCancel) { Text("Cancel") }
        Button(onClick = {
            triedSave = true
            if (urlError == null && bitrateError == null) onSave(profile.copy(name = name.trim(), settings = settings))
        }) { Text("Save") }
    }
}

/** The name a profile is listed under, also when it was saved without one. */
internal val StreamProfile.label: String get() = name.ifBlank { "Unnamed profile" }

/** The protocol [url]'s scheme names; RTMP when it names none yet. */
private fun protocolOf(url: String): StreamProtocol =
    StreamProtocol.entries.firstOrNull { url.trim().startsWith("${it.name}://", ignoreCase = true) } ?: StreamProtocol.RTMP

/** [url] under [protocol]'s scheme: the old scheme is replaced, or the new one put in front. */
private fun withScheme(url: String, protocol: StreamProtocol): String {
    val rest = url.trim().substringAfter("://", url.trim())
    return "${protocol.name.lowercase()}://$rest"
}
