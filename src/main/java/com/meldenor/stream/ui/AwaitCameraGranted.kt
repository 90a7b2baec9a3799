package com.meldenor.stream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

// Suspends until the camera permission is observed as granted, then returns that value.
internal suspend fun awaitCameraGranted(cameraGranted: MutableState<Boolean>): Boolean =
    snapshotFlow { cameraGranted.value }.first { it }
