/*
 * Keeps the streaming service holding a chat duty while background chat keep-alive is enabled,
 * re-asserting it on a heartbeat and retrying with backoff on failure. setAppForeground and
 * shutdownForExit feed state flows that bind combines with the stored setting, so nothing runs
 * until bind is called.
 */
package com.meldenor.stream.service

import android.content.Context
import com.meldenor.stream.R
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

const val CHAT_DUTY_RETRY_MS = 5_000L
const val CHAT_DUTY_RETRY_SETTLED_MS = 60_000L
/**
 * Two-step backoff: with this file's constants, failures 1 to 4 wait 5 s, and the fifth failure
 * onward waits 60 s.
 */
fun chatDutyRetryDelayMs(
    attempt: Int,
    baseMs: Long,
    escalateAfter: Int,
    settledMs: Long,
): Long =
    if (attempt < escalateAfter) baseMs else settledMs

const val CHAT_DUTY_RETRY_ESCALATE_AFTER = 5
const val CHAT_DUTY_HEARTBEAT_MS = 15_000L
/**
 * A success schedules the next claim after the heartbeat, so the duty is re-asserted about every
 * 15 s.
 */
fun chatDutyNextDelayMs(
    ok: Boolean,
    attempt: Int,
    baseMs: Long,
    escalateAfter: Int,
    settledMs: Long,
    heartbeatMs: Long,
): Long =
    if (ok) heartbeatMs else chatDutyRetryDelayMs(attempt, baseMs, escalateAfter, settledMs)

/**
 * Claiming is allowed in the foreground, or in the background only while the service is already
 * running.
 */
fun chatKeepAliveShouldClaim(
    should: Boolean,
    foreground: Boolean,
    serviceRunning: Boolean,
    exiting: Boolean,
): Boolean = should && (foreground || serviceRunning) && !exiting

@Singleton
class ChatKeepAliveManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettingsStore: AppSettingsStore,
) {
    /**
     * Main.immediate keeps the flow collection and setChatDuty calls on the main thread, and
     * SupervisorJob stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val appForeground = MutableStateFlow(false)

    private val exitRequested = MutableStateFlow(false)

    fun setAppForeground(foreground: Boolean) {
        appForeground.value = foreground
        // Returning to the foreground cancels a pending exit; going to the background leaves it
        // unchanged.
        exitRequested.value = exitRequestedAfterForeground(exitRequested.value, foreground)
    }

    fun shutdownForExit() {
        exitRequested.value = true
    }

    fun bind() {
        scope.launch {
            combine(
                appSettingsStore.backgroundChatKeepAliveEnabled,
                appForeground,
                exitRequested,
            ) { should, foreground, exit -> Triple(should, foreground, exit) }
                .distinctUntilChanged()
                .collectLatest { (should, foreground, exit) ->
                    if (!should) {
                        // Turning the setting off releases the duty with no notification text.
                        StreamingService.setChatDuty(context, false, null)
                        return@collectLatest
                    }

                    // While exiting, the duty is left as it is and no claims are made until the
                    // foreground clears the flag.
                    if (exit) {
                        return@collectLatest
                    }

                    var attempt = 0
                    // collectLatest cancels this loop at its next delay when any input changes,
                    // and it re-reads the service's running state on every pass because that state
                    // is not one of the combined flows.
                    while (isActive) {
                        if (chatKeepAliveShouldClaim(should, foreground, StreamingService.isRunning, exiting = exit)) {
                            val ok = StreamingService.setChatDuty(
                                context,
                                true,
                                context.getString(R.string.background_chat_notification_text),
                            )
                            attempt = if (ok) 0 else attempt + 1
                            delay(
                                chatDutyNextDelayMs(
                                    ok,
                                    attempt,
                                    baseMs = CHAT_DUTY_RETRY_MS,
                                    escalateAfter = CHAT_DUTY_RETRY_ESCALATE_AFTER,
                                    settledMs = CHAT_DUTY_RETRY_SETTLED_MS,
                                    heartbeatMs = CHAT_DUTY_HEARTBEAT_MS,
                                ),
                            )
                        } else {
                            // The duty is not claimable yet, for example when the app is in the
                            // background before the service has started, so the loop checks again
                            // after 5 s.
                            delay(CHAT_DUTY_RETRY_MS)
                        }
                    }
                }
        }
    }
}
