package com.meldenor.stream.core.websource

sealed class RecreateDecision {
    data class Retry(val delayMs: Long) : RecreateDecision()
    object GiveUp : RecreateDecision()
}

/**
 * Back-off for web sources whose renderer dies or whose WebView fails to build: each failure
 * within [windowMs] doubles the retry delay from [baseDelayMs]; the [maxFailures]th gives up.
 */
class WebSourceRecreatePolicy(
    private val clock: () -> Long,
    private val maxFailures: Int = 5,
    private val windowMs: Long = 60_000L,
    private val baseDelayMs: Long = 1_000L,
) {
    private val failures = HashMap<String, MutableList<Long>>()

    fun onRendererGone(id: String): RecreateDecision {
        val now = clock()
        val recent = failures.getOrPut(id) { mutableListOf() }
        recent.removeAll { now - it > windowMs }
        recent += now
        if (recent.size >= maxFailures) return RecreateDecision.GiveUp
        return RecreateDecision.Retry(baseDelayMs shl (recent.size - 1))
    }

    fun failureCount(id: String): Int = failures[id]?.size ?: 0

    fun forget(id: String) {
        failures.remove(id)
    }
}
