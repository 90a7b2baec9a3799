package com.meldenor.stream.core.websource

sealed class RecreateDecision {
    data class Retry(val delayMs: Long) : RecreateDecision()
    object GiveUp : RecreateDecision()
}

/**
 * Back-off for web sources whose renderer dies or whose WebView fails to build: each failure
 * within [WINDOW_MS] doubles the retry delay from [BASE_DELAY_MS]; the [MAX_FAILURES]th gives up.
 */
class WebSourceRecreatePolicy(private val clock: () -> Long) {
    private companion object {
        const val MAX_FAILURES = 5
        const val WINDOW_MS = 60_000L
        const val BASE_DELAY_MS = 1_000L
    }

    private val failures = HashMap<String, MutableList<Long>>()

    fun onRendererGone(id: String): RecreateDecision {
        val now = clock()
        val recent = failures.getOrPut(id) { mutableListOf() }
        recent.removeAll { now - it > WINDOW_MS }
        recent += now
        if (recent.size >= MAX_FAILURES) return RecreateDecision.GiveUp
        return RecreateDecision.Retry(BASE_DELAY_MS shl (recent.size - 1))
    }

    fun failureCount(id: String): Int = failures[id]?.size ?: 0

    fun forget(id: String) {
        failures.remove(id)
    }
}
