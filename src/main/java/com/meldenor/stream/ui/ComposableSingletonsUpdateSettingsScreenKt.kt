@file:Suppress("UNCHECKED_CAST")

package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each value is built once when the file loads and reused on every call, so the label lambda is
 * not reallocated on recomposition. The false flag leaves it untracked, since it captures nothing
 * that can change. Casting the returned lambda object to a function type is what the file-level
 * unchecked suppression covers.
 */
internal val checkForUpdatesButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        1130670461,
        false,
        @Composable { _: RowScope ->
            Text(text = "Check for updates")
        }) as @Composable RowScope.() -> Unit

/**
 * Same label as openDownloadPageButton, but a separate instance with its own key.
 */
internal val openDownloadPageTextButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        311918334,
        false,
        @Composable { _: RowScope ->
            Text(text = "Open download page")
        }) as @Composable RowScope.() -> Unit

internal val whatsNewOutlinedButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        -1721817413,
        false,
        @Composable { _: RowScope ->
            Text(text = "What's new in this version")
        }) as @Composable RowScope.() -> Unit

internal val fullChangelogTextButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        -1842733680,
        false,
        @Composable { _: RowScope ->
            Text(text = "See full changelog online")
        }) as @Composable RowScope.() -> Unit

internal val backTextButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        1289684665,
        false,
        @Composable { _: RowScope ->
            Text(text = "Back")
        }) as @Composable RowScope.() -> Unit

/**
 * Takes no RowScope receiver, so it fits a plain content slot rather than a button's row content.
 */
internal val updateAvailableTitle: @Composable () -> Unit =
    composableLambdaInstance(
        -470629455,
        false,
        @Composable {
            Text(text = "Update available")
        }) as @Composable () -> Unit

internal val laterTextButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        1565182316,
        false,
        @Composable { _: RowScope ->
            Text(text = "Later")
        }) as @Composable RowScope.() -> Unit

internal val downloadAndInstallButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        -392842187,
        false,
        @Composable { _: RowScope ->
            Text(text = "Download & install")
        }) as @Composable RowScope.() -> Unit

internal val openDownloadPageButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        1716574476,
        false,
        @Composable { _: RowScope ->
            Text(text = "Open download page")
        }) as @Composable RowScope.() -> Unit

internal val openSettingsButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        -388719757,
        false,
        @Composable { _: RowScope ->
            Text(text = "Open settings")
        }) as @Composable RowScope.() -> Unit

internal val updateAnywayButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        601240144,
        false,
        @Composable { _: RowScope ->
            Text(text = "Update anyway")
        }) as @Composable RowScope.() -> Unit

internal val notNowOutlinedButton: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
        384001422,
        false,
        @Composable { _: RowScope ->
            Text(text = "Not now")
        }) as @Composable RowScope.() -> Unit
