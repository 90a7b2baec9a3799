/*
 * Keeps the streaming foreground service started while the app is in the foreground and no exit
 * has been requested. setAppForeground and shutdownForExit only write two state flows. bind
 * combines those flows into one active flag. While the flag is true, bind runs a loop that calls
 * StreamingService.ensureRunning, then waits 15 s if the service reports running or 2 s if not.
 * Nothing happens until bind is called, and each call launches its own collector.
 */
package com.meldenor.stream.service

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** While the app is in the foreground, periodically makes sure the foreground service is running. */
@Singleton
class StreamForegroundManager @Inject constructor(
    @param:ApplicationContext private val context: Context
) {
    /**
     * Lives as long as the singleton and is never cancelled; SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val appForeground = MutableStateFlow(false)
    private val exitRequested = MutableStateFlow(false)

    fun setAppForeground(foreground: Boolean) {
        if (foreground) StreamingService.clearExitedByOperator()
        appForeground.value = foreground
        exitRequested.value = exitRequestedAfterForeground(exitRequested.value, foreground)
    }

    /** User-initiated app exit: stop the foreground manager's startForegroundService heartbeat. */
    fun shutdownForExit() {
        exitRequested.value = true
    }

    fun bind() {
        scope.launch {
            combine(appForeground, exitRequested, ::streamForegroundHeartbeatActive)
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) return@collectLatest
                    // The loop ends only when collectLatest cancels it at the delay, once the flag
                    // turns false; for example, shutdownForExit stops it within one wait.
                    while (true) {
                        StreamingService.ensureRunning(context)
                        delay(
                            foregroundHeartbeatNextDelayMs(
                                isRunning = StreamingService.isRunning,
                                heartbeatMs = FOREGROUND_ENSURE_RUNNING_INTERVAL_MS,
                                retryMs = FOREGROUND_ENSURE_RUNNING_RETRY_MS
                            )
                        )
                    }
                }
        }
    }
}
