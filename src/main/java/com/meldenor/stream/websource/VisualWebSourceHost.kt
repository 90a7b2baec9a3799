package com.meldenor.stream.websource

import android.Manifest
import android.app.Presentation
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.gl.WebOverlaySurface
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.core.websourcehost.WebSourceRecreateBook

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Hosts one [WebView] per enabled visual [WebSource] from [visualSources] and draws it as a web
 * overlay tile of the current [CompositorEngine] from [engines]: the WebView is shown on a private
 * virtual display whose surface is the overlay's input surface. WebViews exist only while an
 * engine does.
 *
 * Navigation is restricted to HTTPS, and a dead renderer is recreated or given up as in
 * AudioWebSourceHost, with the same [WebSourceRecreatePolicy]. A page asking for the location
 * gets it while the app holds a location permission; prompts that came before the grant are
 * answered by [onLocationPermissionGranted]. While a hosted source plays unmuted, the host holds
 * the visual audio duty through [setAudioDuty].
 */
class VisualWebSourceHost(
    private val context: Context,
    private val visualSources: Flow<List<WebSource>>,
    private val engines: Flow<CompositorEngine?>,
    private val setAudioDuty: (active: Boolean) -> Boolean,
) {
    private companion object {
        const val TAG = "MeldeNorStream"
        const val STYLE_ID = "meldenor-custom-css"
    }

    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val hosted = LinkedHashMap<String, Hosted>()
    private var engine: CompositorEngine? = null
    private var lastSources: List<WebSource> = emptyList()

    /** Each created WebView gets a new generation, so the compositor hands it a fresh surface. */
    private var generationSeq = 0

    /** Whether [setAudioDuty] last took the duty. */
    private var audioDuty = false

    /** Failure history, delayed recreates and given-up sources, as the audio host keeps them. */
    private val book = WebSourceRecreateBook(mainScope, TAG, "visual source")

    /**
     * Ids of sources whose recreation was given up; they are not retried until their URL
     * changes or they are toggled off and on.
     */
    val givenUpSourceIds: StateFlow<Set<String>> = book.givenUpSourceIds

    /** Location prompts waiting for the permission: source id, origin, the page's callback. */
    private val pendingLocationPrompts = ArrayList<Triple<String, String, GeolocationPermissions.Callback>>()
    private var bound = false

    /** Starts following the source list and the compositor engine. Calling it again has no effect. */
    fun bind() {
        if (bound) return
        bound = true
        mainScope.launch {
            visualSources
                .map { list -> list.filter { it.enabled && it.mode.isVisual() }.sortedBy { it.id } }
                .distinctUntilChanged()
                .collect {
                    lastSources = it
                    applySync()
                }
        }
        mainScope.launch {
            engines.distinctUntilChanged().collect { next ->
                // The old engine's overlay surfaces go with it.
                for (id in hosted.keys.toList()) destroy(id)
                engine = next
                next?.setOnWebOverlaySurfaceReady(::onOverlaySurface)
                applySync()
            }
        }
    }

    private fun applySync() {
        book.sync(lastSources, hosted.keys, ::destroy)
        for (s in lastSources) {
            val h = hosted[s.id]
            if (h == null) {
                if (engine != null && book.mayCreate(s.id)) {
                    if (!create(s)) scheduleRecreateRetry(s.id)
                }
            } else if (h.source.url != s.url) {
                destroy(s.id)
                if (!create(s)) scheduleRecreateRetry(s.id)
            } else if (h.source != s) {
                val restyle = h.source.customCss != s.customCss || h.source.audioMuted != s.audioMuted
                h.source = s
                placeOverlay(h)
                if (restyle) applyPageSettings(h.webView, s)
            }
        }
        reconcileAudioDuty()
    }

    /** Takes the audio duty while any hosted source is unmuted, and gives it back after. */
    private fun reconcileAudioDuty() {
        val wanted = hosted.values.any { !it.source.audioMuted }
        if (wanted && !audioDuty) {
            audioDuty = setAudioDuty(true)
        } else if (!wanted && audioDuty) {
            setAudioDuty(false)
            audioDuty = false
        }
    }

    private fun create(s: WebSource): Boolean {
        val webView = try {
            WebView(context).apply {
                webViewClient = SourceWebViewClient(s.id)
                webChromeClient = SourceChromeClient(s.id)
                // Whatever the page leaves transparent shows the picture below the tile.
                setBackgroundColor(Color.TRANSPARENT)
                settings.apply {
                    javaScriptEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    setGeolocationEnabled(true)
                }
                loadUrl(s.url)
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebView setup failed for visual source ${s.id}", e)
            return false
        }
        val h = Hosted(webView, s, ++generationSeq)
        hosted[s.id] = h
        placeOverlay(h)
        return true
    }

    private fun placeOverlay(h: Hosted) {
        val s = h.source
        engine?.addOrUpdateWebOverlay(
            s.id,
            WebSourceCodec.resolvedXFrac(s),
            WebSourceCodec.resolvedYFrac(s),
            s.widthPx,
            s.heightPx,
            s.zOrder,
            drawsOnPreview = true,
            drawsOnEncoder = true,
            generation = h.generation,
        )
    }

    /**
     * The compositor's input surface for an overlay, new or resized: the WebView's virtual display
     * is created on it, or resized and moved to it. A surface for an older generation is ignored.
     */
    private fun onOverlaySurface(o: WebOverlaySurface) {
        val h = hosted[o.id]?.takeIf { it.generation == o.generation } ?: return
        // One canvas pixel per CSS pixel, as pages made for 1920x1080 broadcast overlays expect.
        val dpi = DisplayMetrics.DENSITY_DEFAULT
        val display = h.display
        if (display != null) {
            display.resize(o.widthPx, o.heightPx, dpi)
            display.surface = o.surface
            return
        }
        try {
            val dm = context.getSystemService(DisplayManager::class.java) ?: return
            val vd = dm.createVirtualDisplay("web-overlay-${o.id}", o.widthPx, o.heightPx, dpi, o.surface, 0)
            h.display = vd
            h.presentation = Presentation(context, vd.display).apply {
                setContentView(
                    h.webView,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "overlay display failed for visual source ${o.id}", e)
        }
    }

    /** Injects the source's custom CSS and mutes or unmutes its media, now and on later plays. */
    private fun applyPageSettings(view: WebView, s: WebSource) {
        view.evaluateJavascript(
            """
            (function() {
              var st = document.getElementById('$STYLE_ID');
              if (!st) { st = document.createElement('style'); st.id = '$STYLE_ID'; document.documentElement.appendChild(st); }
              st.textContent = ${JSONObject.quote(s.customCss)};
              window.__meldenorMuted = ${s.audioMuted};
              if (!window.__meldenorMuteHook) {
                window.__meldenorMuteHook = true;
                document.addEventListener('play', function(e) { e.target.muted = window.__meldenorMuted; }, true);
              }
              document.querySelectorAll('audio,video').forEach(function(m) { m.muted = window.__meldenorMuted; });
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Answers the location prompts that pages raised before the permission was granted. */
    fun onLocationPermissionGranted() {
        val prompts = pendingLocationPrompts.toList()
        pendingLocationPrompts.clear()
        for ((_, origin, callback) in prompts) callback.invoke(origin, true, false)
    }

    private inner class SourceChromeClient(private val id: String) : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            if (hasLocationPermission()) {
                callback.invoke(origin, true, false)
            } else {
                pendingLocationPrompts += Triple(id, origin, callback)
            }
        }
    }

    private inner class SourceWebViewClient(private val id: String) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !request.url.scheme.equals("https", ignoreCase = true)

        override fun onPageFinished(view: WebView, url: String?) {
            val h = hosted[id]?.takeIf { it.webView === view } ?: return
            applyPageSettings(view, h.source)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            Log.w(TAG, "WebView renderer gone for visual source $id (crashed=${detail?.didCrash()})")
            val h = hosted[id]
            if (h == null || h.webView !== view) {
                view.destroy()
                return true
            }
            // A WebView whose renderer died cannot be reused; its overlay goes until the recreate.
            hosted.remove(id)
            tearDown(h)
            engine?.removeWebOverlay(id)
            if (engine == null || lastSources.none { it.id == id }) {
                reconcileAudioDuty()
                return true
            }
            scheduleRecreateRetry(id)
            return true
        }
    }

    private fun scheduleRecreateRetry(id: String) {
        book.scheduleRecreateRetry(id, recreate = {
            if (id !in hosted && engine != null) {
                val s = lastSources.firstOrNull { it.id == id }
                if (s != null && !create(s)) scheduleRecreateRetry(id)
            }
        }, reconcile = ::reconcileAudioDuty)
    }

    private fun destroy(id: String) {
        book.forget(id)
        hosted.remove(id)?.let { h ->
            tearDown(h)
            engine?.removeWebOverlay(id)
        }
    }

    private fun tearDown(h: Hosted) {
        pendingLocationPrompts.removeAll { it.first == h.source.id }
        h.presentation?.dismiss()
        h.display?.release()
        h.webView.loadUrl("about:blank")
        h.webView.onPause()
        h.webView.destroy()
    }

    /** Destroys every WebView and its overlay, clears all bookkeeping and gives back the audio duty. */
    fun shutdownForExit() {
        for (id in hosted.keys.toList()) destroy(id)
        book.clear()
        pendingLocationPrompts.clear()
        if (audioDuty) setAudioDuty(false)
        audioDuty = false
    }

    private class Hosted(val webView: WebView, var source: WebSource, val generation: Int) {
        var display: VirtualDisplay? = null
        var presentation: Presentation? = null
    }
}
