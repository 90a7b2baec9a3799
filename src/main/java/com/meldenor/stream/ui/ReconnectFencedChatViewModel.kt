/*
 * Runs at most one connection coroutine at a time and tags each run with an increasing generation
 * number, so stale runs and late callbacks can be told apart. setActive triggers reconcile, which
 * clears the shared message and status flows and then either disables the chat or launches
 * runConnection after the previous job. Subclasses seed retries from resumeState and record
 * progress through ladderUpdateHandler.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Generation-fenced connect loop shared by chat surfaces.
 */
abstract class ReconnectFencedChatViewModel(
    internal val connectMessages: MutableStateFlow<List<ChatMessage>>,
    internal val connectStatus: MutableStateFlow<ChatStatus>,
) : ViewModel() {

    private var active: Boolean = false
    /**
     * Bumped by every reconcile and by onCleared, so any gen captured earlier stops passing
     * isCurrentGeneration.
     */
    private var generation: Int = 0

    /**
     * Starts at -1 so the first update, stamped with generation 1 or higher, passes the gen >=
     * check.
     */
    private var lastScoredGeneration = -1
    private var lastReconnectAttempt = 0

    protected var connectJob: Job? = null
        private set

    protected abstract val currentTarget: String

    fun setActive(isActive: Boolean) {
        if (active == isActive) return
        active = isActive
        reconcile()
    }

    protected open fun onReconfigure() {}

    internal fun reconcile() {
        val newGeneration = ++generation
        val oldJob = connectJob
        connectJob = null
        if (!active || currentTarget.isBlank()) {
            connectStatus.value = ChatStatus.Disabled
            connectMessages.value = emptyList()
            oldJob?.cancel()
            // The cancelled job stays referenced so the next connect waits for it to finish.
            connectJob = oldJob
            return
        }
        // Deliberately do NOT reset lastScoredGeneration here: the ladder
        // generation must be monotonic across reconcile() calls so
        // shouldApplyLadderUpdate's late-callback ladder-wipe guard holds.
        connectMessages.value = emptyList()
        connectStatus.value = ChatStatus.Connecting
        onReconfigure()
        // Captured before launch so the coroutine connects to the target chosen by this reconcile.
        val target = currentTarget
        connectJob = viewModelScope.launch {
            oldJob?.cancelAndAwaitCompletion()
            runConnection(target, newGeneration)
        }
    }

    protected abstract suspend fun runConnection(target: String, gen: Int)

    /**
     * Only the stored attempt carries over; the second field is always 0L here.
     */
    protected fun resumeState() = ReconnectState(lastReconnectAttempt, 0L)

    /**
     * With generation 5 already scored, a late callback from generation 3 is dropped because 3 <
     * 5, while later updates from 5 still apply.
     */
    protected fun ladderUpdateHandler(gen: Int): (ReconnectState) -> Unit = { state ->
        if (shouldApplyLadderUpdate(gen, lastScoredGeneration)) {
            lastScoredGeneration = gen
            lastReconnectAttempt = state.attempt
        }
    }

    internal fun isCurrentGeneration(gen: Int): Boolean = gen == generation

    override fun onCleared() {
        super.onCleared()
        generation++
    }
}
