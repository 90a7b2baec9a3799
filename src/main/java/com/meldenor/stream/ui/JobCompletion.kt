package com.meldenor.stream.ui

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "JobCompletion"

/** Default join timeout for awaiting a cancelled job's completion. */
const val AWAIT_COMPLETION_TIMEOUT_MS = 20_000L

/**
 * Cancel and AWAIT completion of the job, with a [timeoutMs] safety net.
 *
 * On timeout the method logs WARN and proceeds anyway.
 *
 * Always uses [NonCancellable] — do not expect the calling coroutine to propagate
 * its own cancellation. If the caller needs cancellation propagation, check
 * `isActive` after this returns.
 */
suspend fun Job.cancelAndAwaitCompletion(timeoutMs: Long = AWAIT_COMPLETION_TIMEOUT_MS) {
    cancel()
    // Without NonCancellable, a cancelled caller would have join() throw at once instead of
    // waiting for teardown.
    val completed = withContext(NonCancellable) {
        withTimeoutOrNull(timeoutMs) { join() }
    }
    // join() returns Unit, so null here means only that the timeout fired.
    if (completed == null) {
        Log.w(TAG, "target job did not complete teardown within ${timeoutMs}ms; proceeding anyway")
    }
}
