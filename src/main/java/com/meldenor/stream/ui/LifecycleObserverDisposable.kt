/*
 * Unregisters a lifecycle observer when its DisposableEffect leaves composition or restarts on
 * changed keys.
 */
package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Composition-scoped DisposableEffectResult that removes the LifecycleEventObserver on dispose.
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer keeps receiving lifecycle events and holds what it captured.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
