/*
 * Shows a scrollable list of the app's third-party libraries and their licenses, with a Back
 * button. LicensesScreen lays out a title, then one LicenseRow per entry of OSS_LIBRARIES, then
 * Back, which calls the caller's onBack. Each row passes its library's url to openUrl when tapped.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun LicensesScreen(onBack: () -> Unit) {
    // Insets are applied before verticalScroll so scrolled content stays clear of system bars,
    // while the later 16.dp padding sits inside the scrolling area and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Open source licenses", style = MaterialTheme.typography.titleLarge)
        // A divider goes only before rows after the first, so the six entries get five dividers
        // between them and none above the first.
        OSS_LIBRARIES.forEachIndexed { index, library ->
            if (index > 0) HorizontalDivider()
            LicenseRow(library = library)
        }
        // Separates the last row from the Back button.
        HorizontalDivider()
        TextButton(
            onClick = onBack,
            modifier = Modifier.padding(top = 8.dp),
        ) { Text("Back") }
    }
}

@Composable
private fun LicenseRow(library: OssLibrary) {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) { openUrl(context, library.url) }
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(library.name, style = MaterialTheme.typography.bodyLarge)
        Text(
            library.license,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * List order is the display order on screen.
 */
private val OSS_LIBRARIES = listOf(
    OssLibrary(
        "RootEncoder (pedroSG94)",
        "Apache License 2.0",
        "https://github.com/pedroSG94/RootEncoder",
    ),
    OssLibrary(
        "AndroidX Jetpack (Compose, Lifecycle, DataStore, Activity)",
        "Apache License 2.0",
        "https://developer.android.com/jetpack",
    ),
    OssLibrary(
        "Coil",
        "Apache License 2.0",
        "https://github.com/coil-kt/coil",
    ),
    OssLibrary(
        "OkHttp",
        "Apache License 2.0",
        "https://github.com/square/okhttp",
    ),
    OssLibrary(
        "Kotlin Coroutines",
        "Apache License 2.0",
        "https://github.com/Kotlin/kotlinx.coroutines",
    ),
    OssLibrary(
        "Dagger Hilt",
        "Apache License 2.0",
        "https://github.com/google/dagger",
    ),
)

/**
 * Entries are built positionally, so arguments must follow this name, license, url order.
 */
private data class OssLibrary(val name: String, val license: String, val url: String)
