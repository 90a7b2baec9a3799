package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect leaves composition, so no further lifecycle events
     * arrive.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
