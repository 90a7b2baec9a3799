/*
 * Renders the release notes as a Material 3 alert dialog with a bulleted list and an opt-out
 * checkbox. Dismissing from outside and pressing the button both report the checkbox's current
 * value through onDismiss, so the caller decides what to store.
 */
package com.meldenor.stream.whatsnew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** The release notes of [content]; [onDismiss] gets whether the user opted out of them. */
@Composable
fun WhatsNewDialog(
    content: WhatsNewContent,
    onDismiss: (optOut: Boolean) -> Unit,
) {
    // The local tick survives recompositions but starts again from content.optedOut whenever a
    // different content value is passed in.
    var optOut by remember(content) { mutableStateOf(content.optedOut) }
    AlertDialog(
        onDismissRequest = { onDismiss(optOut) },
        title = { Text("What's new in ${content.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each highlight becomes its own line, prefixed with a bullet character.
                content.highlights.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodyMedium) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only flips the local state; nothing is stored until the dialog is dismissed.
                    Checkbox(checked = optOut, onCheckedChange = { optOut = it })
                    Text("Don't show after updates")
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(optOut) }) { Text("Got it") } },
    )
}
