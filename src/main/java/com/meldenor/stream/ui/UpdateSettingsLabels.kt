package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once when the file loads and reused on every call, so the label lambda is
 * not reallocated on recomposition: it captures nothing, so the Compose compiler keeps one
 * instance of it.
 */
internal val checkForUpdatesButton: @Composable RowScope.() -> Unit = {
    Text(text = "Check for updates")
}

/**
 * Same label as openDownloadPageButton, but a separate instance.
 */
internal val openDownloadPageTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Open download page")
}

internal val whatsNewOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(text = "What's new in this version")
}

internal val fullChangelogTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "See full changelog online")
}

internal val backTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Back")
}

/**
 * Takes no RowScope receiver, so it fits a plain content slot rather than a button's row content.
 */
internal val updateAvailableTitle: @Composable () -> Unit = {
    Text(text = "Update available")
}

internal val laterTextButton: @Composable RowScope.() -> Unit = {
    Text(text = "Later")
}

internal val downloadAndInstallButton: @Composable RowScope.() -> Unit = {
    Text(text = "Download & install")
}

internal val openDownloadPageButton: @Composable RowScope.() -> Unit = {
    Text(text = "Open download page")
}

internal val openSettingsButton: @Composable RowScope.() -> Unit = {
    Text(text = "Open settings")
}

internal val updateAnywayButton: @Composable RowScope.() -> Unit = {
    Text(text = "Update anyway")
}

internal val notNowOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(text = "Not now")
}
