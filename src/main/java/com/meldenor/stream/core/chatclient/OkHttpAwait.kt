package com.meldenor.stream.core.chatclient

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Runs the call on OkHttp's dispatcher without blocking; cancelling the coroutine cancels it. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response that lost the race with cancellation is closed here, since no caller
                // will ever see it.
                cont.resume(response) { _, r, _ -> r.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        },
    )
}

/**
 * Runs [block] up to [attempts] times until it gives a value, waiting [initialDelayMs] and then
 * twice as long between tries. Failures count as misses; cancellation is rethrown.
 */
suspend fun <T> retryResolve(
    attempts: Int = 3,
    initialDelayMs: Long = 1_000L,
    block: suspend () -> T?,
): T? {
    var wait = initialDelayMs
    repeat(attempts) { attempt ->
        val value = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (value != null) return value
        if (attempt < attempts - 1) {
            delay(wait)
            wait *= 2
        }
    }
    return null
}
