package com.meldenor.stream.overlay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates [entranceAlpha] up to fully opaque over 200 ms.
 */
internal suspend fun animateEntranceAlpha(entranceAlpha: Animatable<Float, AnimationVector1D>) {
    // Starts from the Animatable's current alpha and suspends until it reaches 1.
    entranceAlpha.animateTo(1f, animationSpec = tween(durationMillis = 200))
}
