package com.meldenor.stream.core.websourcehost

import android.os.SystemClock
import android.util.Log

import com.meldenor.stream.core.websource.RecreateDecision
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceRecreatePolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The recreate bookkeeping a web-source host keeps per source, shared by the audio and the
 * visual host: the URL last seen, the delayed recreates and the sources given up. Called on the
 * main thread only; [mainScope] runs the delayed retries there. [label] names the sources in the
 * log.
 */
class WebSourceRecreateBook(
    private val mainScope: CoroutineScope,
    private val tag: String,
    private val label: String,
) {
    /**
     * Per-source failure bookkeeping for WebView (re)creation. Decides whether a failed source
     * is retried after a delay or given up.
     */
    private val recreatePolicy = WebSourceRecreatePolicy { SystemClock.elapsedRealtime() }
    private val givenUp = HashSet<String>()
    private val _givenUpSourceIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Ids of sources whose recreation was given up; they are not retried until their URL
     * changes or they are toggled off and on.
     */
    val givenUpSourceIds: StateFlow<Set<String>> = _givenUpSourceIds.asStateFlow()

    private fun publishGivenUp() {
        _givenUpSourceIds.value = givenUp.toSet()
    }

    /** Source id -> the URL last seen for it; a different URL resets its failure state. */
    private val lastUrls = HashMap<String, String>()

    /** Source ids waiting for a delayed recreate attempt. */
    private val pendingRecreates = HashSet<String>()

    /** Delayed recreate jobs by source id. */
    private val retryJobs = HashMap<String, Job>()

    val hasPendingRecreates: Boolean get() = pendingRecreates.isNotEmpty()

    /** Whether [id] may be created now: it is not given up and no delayed recreate is pending. */
    fun mayCreate(id: String): Boolean = id !in givenUp && id !in pendingRecreates

    /** Forgets [id]'s failure history (its host was destroyed). */
    fun forget(id: String) = recreatePolicy.forget(id)

    /**
     * Drops the state of sources no longer in [sources], destroying their hosts through
     * [destroy], and resets the failure state of a source whose URL changed.
     */
    fun sync(sources: List<WebSource>, hostedIds: Set<String>, destroy: (String) -> Unit) {
        val ids = sources.map { it.id }.toSet()
        // Remove hosts and bookkeeping for sources that are gone or disabled.
        for (id in (hostedIds + lastUrls.keys + pendingRecreates + givenUp) - ids) {
            // destroy already forgets the policy state; ids without a host need it done here.
            if (id in hostedIds) destroy(id) else recreatePolicy.forget(id)
            retryJobs.remove(id)?.cancel()
            pendingRecreates -= id
            givenUp -= id
            lastUrls.remove(id)
        }
        for (s in sources) {
            // A changed URL resets the source's failure history.
            val previousUrl = lastUrls.put(s.id, s.url)
            if (previousUrl != null && previousUrl != s.url) {
                recreatePolicy.forget(s.id); givenUp -= s.id
                retryJobs.remove(s.id)?.cancel(); pendingRecreates -= s.id
            }
        }
        publishGivenUp()
    }

    /**
     * Records a failure for [id] and either runs [recreate] after the policy's delay (unless the
     * source was given up meanwhile) or gives the source up; [reconcile] runs after either.
     */
    fun scheduleRecreateRetry(id: String, recreate: () -> Unit, reconcile: () -> Unit) {
        // Creation failures are counted through the same path as renderer deaths, sharing one
        // failure history per id.
        when (val decision = recreatePolicy.onRendererGone(id)) {
            is RecreateDecision.Retry -> {
                Log.w(
                    tag,
                    "$label $id: recreate failed " +
                        "(#${recreatePolicy.failureCount(id)}); retrying in ${decision.delayMs}ms",
                )
                // Cancelling any earlier job keeps at most one delayed retry per id.
                retryJobs.remove(id)?.cancel()
                pendingRecreates += id
                retryJobs[id] =
                    mainScope.launch {
                        delay(decision.delayMs)
                        // Bookkeeping is cleared before create, so a failing create can reschedule
                        // without this job removing the new entry.
                        pendingRecreates -= id
                        retryJobs.remove(id)
                        if (id !in givenUp) recreate()
                        // With the pending entry cleared, the host may now let go of what it holds.
                        reconcile()
                    }
            }
            RecreateDecision.GiveUp -> {
                givenUp += id
                publishGivenUp()
                Log.e(
                    tag,
                    "$label $id kept failing to (re)create; disabling it " +
                        "(edit its URL or toggle it off/on to retry)",
                )
                reconcile()
            }
        }
    }

    /** Cancels the pending retries and clears all bookkeeping. */
    fun clear() {
        for (job in retryJobs.values) job.cancel()
        retryJobs.clear()
        pendingRecreates.clear()
        givenUp.clear()
        publishGivenUp()
        lastUrls.clear()
    }
}
