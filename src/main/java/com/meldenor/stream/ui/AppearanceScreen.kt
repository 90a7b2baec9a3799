/*
 * Renders the appearance settings: theme mode, the accent style of the controls over the preview,
 * and the border style of the output, all read from ThemeViewModel. Each control sends back a copy
 * of the current style with one field changed, so the view model always receives a whole style
 * object. Controls for fields the chosen mode doesn't use are hidden rather than disabled, and
 * their stored values stay as they were. Color pickers choose only from PALETTE, compared by exact
 * ARGB integer.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.settings.BorderMode
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.settings.UI_ACCENT_CYAN_ARGB
import com.meldenor.stream.settings.UI_ACCENT_MAGENTA_ARGB
import com.meldenor.stream.settings.UI_ACCENT_SPEED_MAX
import com.meldenor.stream.settings.UI_ACCENT_SPEED_MIN
import com.meldenor.stream.settings.UI_ACCENT_WHITE_ARGB
import com.meldenor.stream.settings.UiAccentMode
import kotlin.math.roundToInt

/** The colors offered for accents and borders, with their names for accessibility. */
private val PALETTE = listOf(
    "White" to UI_ACCENT_WHITE_ARGB,
    "Cyan" to UI_ACCENT_CYAN_ARGB,
    "Magenta" to UI_ACCENT_MAGENTA_ARGB,
    "Red" to 0xFFFF3B30.toInt(),
    "Orange" to 0xFFFF9500.toInt(),
    "Yellow" to 0xFFFFCC00.toInt(),
    "Green" to 0xFF34C759.toInt(),
    "Blue" to 0xFF007AFF.toInt(),
)

/** Theme mode, the accent of the operator controls, and the border drawn around the output. */
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    viewModel: ThemeViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the flows are read only while the screen is at least
    // STARTED, and each emission recomposes the screen.
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val accent by viewModel.uiAccentStyle.collectAsStateWithLifecycle()
    val border by viewModel.borderStyle.collectAsStateWithLifecycle()

    // The column scrolls and is padded off the system bars, so the long gradient settings stay
    // reachable.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Appearance", style = MaterialTheme.typography.titleLarge)
        // ThemeMode labels come from the enum's own label field, while accent and border modes use
        // modeLabel on the enum name.
        ChipChoice("Theme", ThemeMode.entries, themeMode, { it.label }) { viewModel.setThemeMode(it) }
        HorizontalDivider()

        Text("UI accent", style = MaterialTheme.typography.titleMedium)
        Text(
            "Tints the controls over the preview.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Switching mode keeps colorB, colorC and the animation settings in the copy, so they
        // reappear if GRADIENT is chosen again.
        ChipChoice("Accent style", UiAccentMode.entries, accent.mode, ::modeLabel) { viewModel.setUiAccentStyle(accent.copy(mode = it)) }
        // Color A shows in every accent mode; everything below it applies only to GRADIENT.
        ColorChoice("Color A", accent.colorA) { viewModel.setUiAccentStyle(accent.copy(colorA = it)) }
        if (accent.mode == UiAccentMode.GRADIENT) {
            ColorChoice("Color B", accent.colorB) { viewModel.setUiAccentStyle(accent.copy(colorB = it)) }
            SwitchRow("Third color", accent.gradientThirdColor, { viewModel.setUiAccentStyle(accent.copy(gradientThirdColor = it)) })
            if (accent.gradientThirdColor) {
                ColorChoice("Color C", accent.colorC) { viewModel.setUiAccentStyle(accent.copy(colorC = it)) }
            }
            SwitchRow("Animate", accent.animate, { viewModel.setUiAccentStyle(accent.copy(animate = it)) })
            if (accent.animate) {
                // Accent and border speed share the UI_ACCENT_SPEED_MIN..UI_ACCENT_SPEED_MAX
                // range; speedText shows the value with two decimals, e.g. 1.5 as "1.50".
                CommitSlider("Speed", accent.animateSpeed, UI_ACCENT_SPEED_MIN..UI_ACCENT_SPEED_MAX, ::speedText) {
                    viewModel.setUiAccentStyle(accent.copy(animateSpeed = it))
                }
            }
        }
        HorizontalDivider()

        Text("Border", style = MaterialTheme.typography.titleMedium)
        Text(
            "A border drawn on the stream and the preview.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ChipChoice("Border style", BorderMode.entries, border.mode, ::modeLabel) { viewModel.setBorderStyle(border.copy(mode = it)) }
        // With OFF, every border control below is hidden, but colors, thickness and opacity keep
        // their stored values for when a mode is turned on again.
        if (border.mode != BorderMode.OFF) {
            ColorChoice("Color A", border.colorA) { viewModel.setBorderStyle(border.copy(colorA = it)) }
            // Color B, the third color and animation belong to GRADIENT only; double line,
            // thickness and opacity apply to every visible mode.
            if (border.mode == BorderMode.GRADIENT) {
                ColorChoice("Color B", border.colorB) { viewModel.setBorderStyle(border.copy(colorB = it)) }
                SwitchRow("Third color", border.enableThirdColor, { viewModel.setBorderStyle(border.copy(enableThirdColor = it)) })
                if (border.enableThirdColor) {
                    ColorChoice("Color C", border.colorC) { viewModel.setBorderStyle(border.copy(colorC = it)) }
                }
                SwitchRow("Animate", border.animate, { viewModel.setBorderStyle(border.copy(animate = it)) })
                if (border.animate) {
                    CommitSlider("Speed", border.speed, UI_ACCENT_SPEED_MIN..UI_ACCENT_SPEED_MAX, ::speedText) {
                        viewModel.setBorderStyle(border.copy(speed = it))
                    }
                }
            }
            SwitchRow("Double line", border.enableDouble, { viewModel.setBorderStyle(border.copy(enableDouble = it)) })
            // Thickness is a multiplier from 0.25 to 4, shown with two decimals, e.g. 1.5 as
            // ×1.50.
            CommitSlider("Thickness", border.thickness, 0.25f..4f, { "×${"%.2f".format(it)}" }) {
                viewModel.setBorderStyle(border.copy(thickness = it))
            }
            // Opacity 0..1 is shown as a rounded percent, e.g. 0.456 becomes 46%.
            CommitSlider("Opacity", border.opacity, 0f..1f, { "${(it * 100f).roundToInt()}%" }) {
                viewModel.setBorderStyle(border.copy(opacity = it))
            }
        }

        // Nothing is saved on leaving, because each control has already written its own change.
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

/**
 * Lowercases the constant's name and capitalizes its first letter, e.g. GRADIENT becomes Gradient;
 * underscores are left as they are.
 */
private fun modeLabel(mode: Enum<*>): String = mode.name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * Formats with the default locale, so some locales show a comma as the decimal separator.
 */
private fun speedText(speed: Float): String = "%.2f".format(speed)

/** A row of color swatches; the chosen one is ringed. */
@Composable
private fun ColorChoice(title: String, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is by exact ARGB match, so a stored color not in PALETTE leaves no swatch
            // ringed.
            PALETTE.forEach { (name, argb) ->
                val isSelected = argb == selected
                // The whole ringed circle is the tap target.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.RadioButton) { onSelect(argb) }
                        .semantics {
                            // Screen readers hear the row title with the color name, e.g. "Color A
                            // Cyan", plus the selected state taken from the same match as the
                            // ring.
                            contentDescription = "$title $name"
                            this.selected = isSelected
                        }
                        .border(
                            width = if (isSelected) 3.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            shape = CircleShape,
                        )
                        .padding(4.dp)
                        .background(Color(argb), CircleShape),
                )
            }
        }
    }
}
