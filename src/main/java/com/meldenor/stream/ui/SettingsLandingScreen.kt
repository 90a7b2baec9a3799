/*
 * Builds the app's settings landing page in Jetpack Compose as one scrolling column of tappable
 * rows, each forwarding its tap to a callback supplied by the caller. The caller also supplies the
 * summary text for the rows that show current state, while the other rows show fixed subtitles.
 * The page ends with an About block with static identity text and external links, then a Back
 * button. No state is held here apart from the scroll position and remembered link lambdas.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/** A minimal grouped list of tappable rows; tapping a row drills into that section. */
@Composable
fun SettingsLandingScreen(
    onBack: () -> Unit,
    onOpenStreamProfiles: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenWebSources: () -> Unit,
    onOpenAdaptiveBitrate: () -> Unit,
    onOpenDisplay: () -> Unit,
    onOpenPip: () -> Unit,
    onOpenColorGrade: () -> Unit,
    onOpenCameraFilters: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenStatsInfoPanel: () -> Unit,
    themeSummary: String,
    chatSummary: String,
    adaptiveBitrateSummary: String,
    displaySummary: String,
    pipSummary: String,
    statsInfoPanelSummary: String,
) {
    // Modifier order matters here: safeDrawingPadding sits outside verticalScroll, so the inset
    // space stays fixed while content scrolls, and padding comes after the scroll, so the 16dp
    // margin scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)
        // Rows appear in call order, with a divider between each pair. Only the six summary
        // parameters change the visible text; every other subtitle is a fixed literal.
        SettingsRow("Stream profiles", "Destinations, protocol, codec, bitrate", onOpenStreamProfiles)
        HorizontalDivider()
        SettingsRow("Adaptive bitrate", adaptiveBitrateSummary, onOpenAdaptiveBitrate)
        HorizontalDivider()
        SettingsRow("Appearance", themeSummary, onOpenAppearance)
        HorizontalDivider()
        SettingsRow("Display", displaySummary, onOpenDisplay)
        HorizontalDivider()
        SettingsRow("Stats/Info Panel", statsInfoPanelSummary, onOpenStatsInfoPanel)
        HorizontalDivider()
        SettingsRow("Picture-in-picture", pipSummary, onOpenPip)
        HorizontalDivider()
        SettingsRow("Color grading", "Apply a color look to your camera (LUT)", onOpenColorGrade)
        HorizontalDivider()
        SettingsRow("Camera filters", "Fun real-time effects on your camera (rave mode)", onOpenCameraFilters)
        HorizontalDivider()
        SettingsRow("Chat", chatSummary, onOpenChat)
        HorizontalDivider()
        SettingsRow(
            "Web overlays",
            "Add a web page as a stream/preview overlay, or play its audio locally",
            onOpenWebSources,
        )
        HorizontalDivider()
        SettingsRow("Backup & restore", "Export / import profiles + settings (encrypted)", onOpenBackup)
        HorizontalDivider()
        SettingsRow("App updates", "Check for a new version, What's New", onOpenUpdates)
        HorizontalDivider()
        // About is not a SettingsRow. It only receives the licenses callback because its links
        // open URLs themselves.
        AboutSection(onOpenLicenses)
        HorizontalDivider()
        // onBack is not tied to a system back handler here; this button is the only place it is
        // called.
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

/**
 * App identity + support info: name, version, tagline, links (website, issue reporting,
 * privacy policy) and the open source licenses entry.
 */
@Composable
private fun AboutSection(onOpenLicenses: () -> Unit) {
    // The 2dp spacing is tighter than the landing column's 4dp, so the About lines read as one
    // grouped block.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("About", style = MaterialTheme.typography.titleMedium)
        Text("Dual IRL Stream", style = MaterialTheme.typography.bodyLarge)
        Text(
            "Version 0.1.454-beta (29818082)",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Dual-camera IRL streaming — front + rear at once, over RTMP/RTMPS/SRT.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
        )
        // Each link builds its own click handler from the current context. The caller can inject
        // only the licenses action.
        AboutLink("stream-app.example", "https://stream-app.example")
        AboutLink("Issues / feedback", "https://github.com/example-dev/issues")
        AboutLink("Privacy policy", "https://stream-app.example/privacy.html")
        // Licenses uses the same clickable-then-padding pattern as AboutLink, so the 14dp vertical
        // padding sits inside the tap target and enlarges it. Tapping calls onOpenLicenses instead
        // of opening a URL.
        Text(
            "Open source licenses",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onOpenLicenses)
                .padding(vertical = 14.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Renders one full-width, button-role text line that passes the current Android context and its
 * URL to openUrl when tapped.
 */
@Composable
private fun AboutLink(text: String, url: String) {
    val context = LocalContext.current
    // Keying remember on context and url keeps the same lambda instance across recompositions, so
    // clickable gets a stable onClick. A new lambda is built only when either key changes.
    val open = remember(context, url) { { openUrl(context, url) } }
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = open)
            .padding(vertical = 14.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Renders one full-width row whose whole area, including the 16dp vertical padding, is a single
 * button-role tap target that calls onClick.
 */
@Composable
private fun SettingsRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the chevron. A long title or
        // subtitle then wraps instead of pushing the chevron off the right edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Decorative chevron: the enclosing row carries the button role and single tap target,
        // so this glyph must not surface as its own (unlabelled) accessibility node.
        Text(
            "›",
            modifier = Modifier.clearAndSetSemantics { },
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
