package com.meldenor.stream.ui

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

/**
 * Evicts pooled connections on the dispatcher's executor, then shuts that executor down.
 */
internal fun OkHttpClient.shutdownOffMainThread() {
    val executor = dispatcher.executorService
    // Queued before shutdown(), which still runs already-submitted tasks, so eviction happens on
    // the executor before it stops.
    executor.execute { connectionPool.evictAll() }
    executor.shutdown()
}

/**
 * Cancels [jobs] and shuts the client down once all of them have completed,
 * or after [timeoutMs] at the latest, whichever comes first.
 */
internal fun OkHttpClient.shutdownAfter(jobs: List<Job>, timeoutMs: Long) {
    if (jobs.isEmpty()) {
        shutdownOffMainThread()
        return
    }
    val done = AtomicBoolean(false)
    val remaining = AtomicInteger(jobs.size)
    fun shutdownIfNeeded() {
        // Whichever of last completion or timeout arrives first wins; the other becomes a no-op.
        if (done.compareAndSet(false, true)) {
            shutdownOffMainThread()
        }
    }
    // Handlers are registered before cancelling so no completion is missed.
    for (j in jobs) {
        j.invokeOnCompletion {
            if (remaining.decrementAndGet() == 0) shutdownIfNeeded()
        }
    }
    for (j in jobs) j.cancel()
    Handler(Looper.getMainLooper()).postDelayed({ shutdownIfNeeded() }, timeoutMs)
}
