package com.meldenor.stream.core.websourcehost

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCapability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Hosts one invisible [WebView] per enabled [WebSource] from [audioSources] so that its audio
 * keeps playing. WebViews are only created while the app is visible or the foreground service
 * is running; the service is started once hosts exist while the app is visible, and stopped
 * when no hosts and no pending recreates remain.
 *
 * Navigation is restricted to HTTPS. When a renderer process dies, the dead WebView is
 * destroyed and recreated after the delay chosen by [WebSourceRecreatePolicy]. Once the policy
 * gives up, the source is listed in [givenUpSourceIds] until its URL changes or it is toggled
 * off and on.
 *
 * When the default network becomes available again, all hosted WebViews are reloaded after a
 * debounce of [RECONNECT_DEBOUNCE_MS].
 */
class AudioWebSourceHost(
    private val context: Context,
    private val audioSources: Flow<List<WebSource>>,
    private val notificationConfig: AudioWebSourceNotificationConfig,
    private val serviceController: AudioWebSourceServiceController = DefaultAudioWebSourceServiceController(),
) {
    private companion object {
        const val TAG = "MeldeNorStream"
        const val RECONNECT_DEBOUNCE_MS = 3_000L
    }

    private var appVisible: Boolean = false

    /** Becoming visible forces a sync, so hosts held back while hidden get created. */
    fun setAppVisible(visible: Boolean) {
        appVisible = visible
        if (visible) applySync()
    }

    /**
     * Main.immediate keeps all map and set mutation on the main thread. SupervisorJob stops one
     * failing retry job from cancelling the others.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val hosted = LinkedHashMap<String, Hosted>()

    /** Whether the foreground service was started by [reconcileService]. */
    private var serviceRunning = false

    /** Latest source list received from [audioSources]. */
    private var lastSources: List<WebSource> = emptyList()

    /** Failure history, delayed recreates and given-up sources. */
    private val book = WebSourceRecreateBook(mainScope, TAG, "source")

    /**
     * Ids of sources whose recreation was given up; they are not retried until their URL
     * changes or they are toggled off and on.
     */
    val givenUpSourceIds: StateFlow<Set<String>> = book.givenUpSourceIds

    /**
     * onAvailable runs on a ConnectivityManager callback thread, not main, so this flag is written
     * off the main thread; the reload work itself is posted to mainScope.
     */
    @Volatile
    private var sawInitialDefault: Boolean = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectReloadJob: Job? = null
    private var bound = false

    /**
     * Starts observing the audio source list and managing the foreground service and the
     * per-source WebView lifecycle. Calling it again has no effect.
     */
    fun bind() {
        if (bound) return
        bound = true
        registerNetworkReconnect()
        mainScope.launch {
            audioSources
                .map { list ->
                    list
                        .filter { it.enabled && it.capabilities.contains(WebSourceCapability.AUDIO) }
                        // Stable order so reorderings alone do not trigger a sync.
                        .sortedBy { it.id }
                }
                .distinctUntilChanged()
                .collect {
                    lastSources = it
                    applySync()
                }
        }
    }

    /**
     * Brings hosted WebViews, retry state and the service in line with [lastSources] and the
     * current [appVisible]/[serviceRunning] state. WebViews are only created while the app is
     * visible or the service is running.
     */
    private fun applySync() {
        val enabledSources = lastSources.filter { it.enabled }
        val visibleOrServiceRunning = appVisible || serviceRunning
        book.sync(enabledSources, hosted.keys, ::destroy)
        for (s in enabledSources) {
            val hostedOnSource = hosted[s.id]
            if (hostedOnSource == null) {
                // Not hosted yet: create it unless hosting is held back, given up or a retry is pending.
                if (visibleOrServiceRunning && book.mayCreate(s.id)) {
                    if (!create(s)) scheduleRecreateRetry(s.id)
                }
            } else if (hostedOnSource.url != s.url && visibleOrServiceRunning) {
                destroy(s.id)
                // destroy resets the policy, so the new URL starts with a fresh failure count.
                if (!create(s)) scheduleRecreateRetry(s.id)
            }
        }
        reconcileService()
    }

    /**
     * Starts the foreground service when hosts exist and the app is visible, and stops it once
     * no hosts and no pending recreates remain.
     */
    private fun reconcileService() {
        // The service is started only while visible. A false return leaves serviceRunning false,
        // so a later reconcile tries again.
        if (hosted.isNotEmpty() && appVisible && !serviceRunning) {
            serviceRunning = serviceController.start(context, notificationConfig)
        } else if (hosted.isEmpty() && !book.hasPendingRecreates && serviceRunning) {
            serviceController.stop(context)
            serviceRunning = false
        }
    }

    /**
     * Creates and loads the WebView for [s] and registers it in [hosted].
     * @return true if the WebView was set up, false if setup threw.
     */
    private fun create(s: WebSource): Boolean {
        val webView = try {
            WebView(context).apply {
                webViewClient = SourceWebViewClient(s.id)
                settings.apply {
                    javaScriptEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                }
                // Keep the invisible WebView and its timers running.
                onResume()
                resumeTimers()
                loadUrl(s.url)
            }
        } catch (e: Exception) {
            // WebView construction can throw, e.g. when the WebView package is broken;
            // the caller schedules a retry instead of crashing.
            Log.e(TAG, "WebView setup failed for source ${s.id}", e)
            // Returning before registration leaves hosted without an entry, so the caller's retry
            // sees the id as unhosted.
            return false
        }
        hosted[s.id] = Hosted(webView, s.url)
        return true
    }

    private inner class SourceWebViewClient(
        private val id: String,
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val s = request.url.scheme
            // Returning true cancels the navigation; any non-https scheme, including a missing
            // one, is blocked.
            return !s.equals("https", ignoreCase = true)
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail?,
        ): Boolean {
            Log.w(TAG, "WebView renderer gone for source $id (crashed=${detail?.didCrash()})")
            // Returning true tells the system the renderer loss was handled, so the app process is
            // not killed. A view no longer tracked is still destroyed.
            val hostedOnSource = hosted[id] ?: run {
                view.destroy()
                return true
            }
            // The reporting view may be an older instance already replaced for this id; only the
            // current host is removed and recreated.
            if (hostedOnSource.webView !== view) {
                view.destroy()
                return true
            }
            // A WebView whose renderer died cannot be reused.
            hosted.remove(id)
            view.destroy()
            // Only recreate a source that is still enabled while hosting is allowed
            // (app visible or service running).
            val stillWanted = lastSources.firstOrNull { it.id == id && it.enabled }
            val wanted = stillWanted?.takeIf { appVisible || serviceRunning }
            if (wanted == null) {
                // This may stop the service if the removed view was the last host.
                reconcileService()
                return true
            }
            scheduleRecreateRetry(id)
            return true
        }
    }

    /** Retries [id]'s recreate after the policy's delay, or gives it up. */
    private fun scheduleRecreateRetry(id: String) {
        book.scheduleRecreateRetry(id, recreate = {
            if (id !in hosted) {
                val source = lastSources.firstOrNull { it.id == id && it.enabled }
                if (source != null && (appVisible || serviceRunning)) {
                    if (!create(source)) scheduleRecreateRetry(id)
                }
            }
        }, reconcile = ::reconcileService)
    }

    private fun destroy(id: String) {
        book.forget(id)
        hosted.remove(id)?.let { h ->
            h.webView.loadUrl("about:blank")
            h.webView.onPause()
            h.webView.destroy()
        }
    }

    /** Reloads every hosted WebView. */
    fun reloadAll() {
        // Launching on mainScope runs the reloads on the main thread, where hosted is mutated,
        // whatever thread calls this.
        mainScope.launch {
            for (h in hosted.values) {
                h.webView.reload()
            }
        }
    }

    /**
     * Destroys all hosted WebViews, cancels pending retries, clears all bookkeeping and stops
     * the foreground service.
     */
    fun shutdownForExit() {
        // The keys are copied because destroy removes entries from hosted while looping.
        for (id in hosted.keys.toList()) {
            destroy(id)
        }
        book.clear()
        // stop is called even if serviceRunning is false.
        serviceController.stop(context)
        serviceRunning = false
    }

    private fun registerNetworkReconnect() {
        val cm = connectivity ?: return
        if (networkCallback != null) return

        // With an active network at registration, the first onAvailable only reports that
        // network and is skipped; later ones schedule a debounced reload.
        sawInitialDefault = cm.activeNetwork == null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (!sawInitialDefault) {
                    sawInitialDefault = true
                    return
                }
                scheduleDebouncedReload()
            }
        }

        // On failure networkCallback stays null, and no reconnect reloads happen.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
            .onFailure { Log.w(TAG, "registerDefaultNetworkCallback failed: ${it.message}") }
    }

    private fun scheduleDebouncedReload() {
        mainScope.launch {
            // Each new availability restarts the debounce. For example, onAvailable at 0 s and 2 s
            // gives a single reload at 5 s.
            reconnectReloadJob?.cancel()
            reconnectReloadJob =
                launch {
                    delay(RECONNECT_DEBOUNCE_MS)
                    reloadAll()
                }
        }
    }

    private data class Hosted(val webView: WebView, val url: String)

    /**
     * This is null if the service is unavailable, and then reconnect reloads are disabled. It is
     * first read in bind, after construction.
     */
    private val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
}
