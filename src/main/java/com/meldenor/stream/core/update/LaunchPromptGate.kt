package com.meldenor.stream.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides the one silent update check at launch and holds whether its prompt is armed. The
 * check arms at most once per gate, and never on the Updates screen or after the user has been
 * there, since that screen shows the status itself.
 */
class LaunchPromptGate {
    private val _autoPromptArmed = MutableStateFlow(false)
    val autoPromptArmed: StateFlow<Boolean> = _autoPromptArmed.asStateFlow()

    private var launchCheckTaken = false

    var hasVisitedUpdatesScreen: Boolean = false
        private set

    fun tryArm(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean {
        if (launchCheckTaken || !autoCheckEnabled || onUpdatesScreen || hasVisitedUpdatesScreen) return false
        launchCheckTaken = true
        return true
    }

    fun setAutoPromptArmed(armed: Boolean) {
        _autoPromptArmed.value = armed
    }

    fun markUpdatesScreenVisited() {
        hasVisitedUpdatesScreen = true
    }
}
