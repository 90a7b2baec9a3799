/*
 * Suspends the calling coroutine until the offset settles at zero, sliding a row back to its
 * resting position.
 */
package com.meldenor.stream.overlay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Animates [entranceOffset] back to zero over 260 ms with fast-out-slow-in easing.
 */
internal suspend fun animateEntranceOffset(entranceOffset: Animatable<Float, AnimationVector1D>) {
    // A later animateTo on the same Animatable cancels this one mid-flight.
    entranceOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
    )
}
