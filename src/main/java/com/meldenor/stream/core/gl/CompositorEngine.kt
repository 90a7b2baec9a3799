package com.meldenor.stream.core.gl

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.meldenor.stream.settings.ThemeMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Owns the GL thread and EGL context, and drives [DualCameraGLRenderer].
 *
 * The renderer's GL entry points run on the engine's own GL thread rather than on the preview
 * SurfaceView's UI dispatch. The only way to trigger a draw is [requestRender], which routes
 * through the private [scheduleFrame] → [drawFrame] path.
 *
 * Preview swap failure is explicitly watched: when swapping the preview surface fails, the
 * preview EGL surface is released and the renderer's preview frame cleared, so no further swaps
 * are attempted; the compositor stays alive. The host [CompositorPreviewView] re-attaches on the
 * next [android.view.SurfaceHolder.Callback.surfaceChanged].
 */
class CompositorEngine {
    /**
     * Every GL call and every EGL surface change runs on this one thread, so renderer state
     * touched inside postGl needs no locking.
     */
    private val renderThread = HandlerThread("compositor-gl").apply { start() }
    private val handler = Handler(renderThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var egl: EglCore? = null
    private val renderer = DualCameraGLRenderer(::requestRender)
    /**
     * When none of the three conditions holds, the loop goes idle until a setter or requestRender
     * posts another frame.
     */
    private val frameRunnable = Runnable {
        if (released) return@Runnable
        drawFrame()
        // Keep redrawing while a preview, an encoder target or a transition needs frames.
        if (previewEgl != EGL14.EGL_NO_SURFACE || hasEncoderTarget || renderer.isTransitioning) {
            scheduleFrame(FRAME_INTERVAL_MS)
        }
    }

    // Currently bound preview and encoder targets.
    private var previewEgl: EGLSurface = EGL14.EGL_NO_SURFACE
    private var boundPreviewSurface: Surface? = null
    private var boundEncoderSurface: Surface? = null
    private var boundEncoderWidth = 0
    private var boundEncoderHeight = 0
    private var hasEncoderTarget = false

    // Thread-safety: released and started are written from caller threads and read on the GL
    // thread. The early-exit `if (released) return` before handler.post is an optimisation only;
    // the authoritative guard is the in-handler check at the top of each lambda.
    @Volatile private var released = false
    @Volatile private var started = false

    /**
     * After release, work is dropped silently rather than queued.
     */
    private fun postGl(block: () -> Unit) {
        if (released) return
        handler.post(block)
    }

    /** Forwarded from the renderer; fires on the main thread. */
    fun setOnSurfacesReady(listener: (PreviewSurface, PreviewSurface) -> Unit) {
        renderer.onSurfacesReady = { surfaceA, setSizeA, surfaceB, setSizeB ->
            mainHandler.post {
                listener(
                    PreviewSurface(surfaceA, setSizeA),
                    PreviewSurface(surfaceB, setSizeB),
                )
            }
        }
    }

    /** Forwarded from the renderer; fires on the main thread. */
    fun setOnWebOverlaySurfaceReady(listener: (WebOverlaySurface) -> Unit) {
        // The explicit Unit is the callback's result; otherwise the lambda would return
        // mainHandler.post's Boolean.
        renderer.onWebOverlaySurfaceReady = { id, surface, widthPx, heightPx, generation ->
            mainHandler.post {
                listener(WebOverlaySurface(id, surface, widthPx, heightPx, generation))
            }
            Unit
        }
    }

    fun addOrUpdateWebOverlay(
        id: String,
        xFrac: Float,
        yFrac: Float,
        wCanvasPx: Int,
        hCanvasPx: Int,
        zOrder: Int,
        drawsOnPreview: Boolean,
        drawsOnEncoder: Boolean,
        generation: Int,
    ) {
        postGl {
            if (released) return@postGl
            renderer.addOrUpdateWebOverlay(
                id, xFrac, yFrac, wCanvasPx, hCanvasPx,
                zOrder, drawsOnPreview, drawsOnEncoder, generation,
            )
            scheduleFrame(delayMs = 0)
        }
    }

    fun resizeWebOverlay(id: String, wCanvasPx: Int, hCanvasPx: Int, generation: Int) {
        postGl {
            if (released) return@postGl
            renderer.resizeWebOverlay(id, wCanvasPx, hCanvasPx, generation)
            scheduleFrame(delayMs = 0)
        }
    }

    fun removeWebOverlay(id: String) {
        postGl {
            renderer.removeWebOverlay(id)
            scheduleFrame(delayMs = 0)
        }
    }

    fun clearWebOverlays() {
        postGl {
            renderer.clearWebOverlays()
            scheduleFrame(delayMs = 0)
        }
    }

    fun setLut(packed: PackedLut?) {
        postGl {
            if (released) return@postGl
            renderer.setLut(packed)
            scheduleFrame(delayMs = 0)
        }
    }

    /** Live LUT strength. */
    fun setLutIntensity(intensity: Float) {
        postGl {
            if (released) return@postGl
            renderer.setLutIntensity(intensity)
            scheduleFrame(delayMs = 0)
        }
    }

    /**
     * Runs on the caller's thread, not posted to the GL thread.
     */
    fun maxLutTextureSize(): Int = renderer.maxTextureSize()

    fun setFilter(filter: CameraFilter) {
        postGl {
            if (released) return@postGl
            renderer.setFilter(filter)
            scheduleFrame(delayMs = 0)
        }
    }

    fun setFilterIntensity(intensity: Float) {
        postGl {
            if (released) return@postGl
            renderer.setFilterIntensity(intensity)
            scheduleFrame(delayMs = 0)
        }
    }

    /** Start the loop. Cameras feed the SurfaceTextures; this pumps draws. */
    fun start() {
        // start is one-shot: a second call, or any call after release, does nothing.
        if (started || released) return
        started = true
        postGl {
            if (released) return@postGl
            try {
                // A pbuffer-current context lets the renderer create its GL objects before any
                // preview window exists.
                EglCore().also { egl = it }.makeCurrentPbuffer()
                renderer.onSurfaceCreated(null, null)
                scheduleFrame(delayMs = 0)
            } catch (e: Exception) {
                Log.e(TAG, "GL init failed", e)
            }
        }
    }

    /** Called when the preview SurfaceView's surface is available. */
    fun setPreview(surface: Surface, width: Int, height: Int) {
        postGl {
            // egl is null before GL init has run or after teardown, so a preview arriving then is
            // dropped, not queued.
            val core = egl ?: return@postGl
            if (released) return@postGl
            // Only rebind the preview EGLSurface when the host Surface changed or none is bound.
            if (surface !== boundPreviewSurface || previewEgl == EGL14.EGL_NO_SURFACE) {
                releasePreviewEgl(core)
                val created = core.createWindowSurface(surface)
                // Bail rather than bind a NO_SURFACE: swapping it would be an EGL error.
                if (created == EGL14.EGL_NO_SURFACE) return@postGl
                previewEgl = created
                boundPreviewSurface = surface
            }
            // Runs even when the surface is unchanged, so a size-only change still reaches the
            // renderer.
            renderer.onSurfaceChanged(null, width, height)
            scheduleFrame(delayMs = 0)
        }
    }

    /**
     * Drop the on-screen window while the host SurfaceView surface is destroyed, and wait (bounded
     * like [clearEncoderTargetAndWait]) until the GL thread no longer uses it.
     */
    fun clearPreview() {
        val done = CountDownLatch(1)
        postGl {
            // releasePreviewEgl returns Unit, so the elvis branch runs only when egl is null; the
            // preview frame is cleared either way.
            egl?.let { releasePreviewEgl(it) } ?: renderer.clearPreviewFrame()
            boundPreviewSurface = null
            done.countDown()
        }
        done.await(QUIESCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Idempotent: with no window surface bound it still clears the bound Surface and the
     * renderer's preview frame.
     */
    private fun releasePreviewEgl(core: EglCore) {
        if (previewEgl != EGL14.EGL_NO_SURFACE) {
            // Move off the window surface before releasing it.
            core.makeCurrentPbuffer()
            core.releaseSurface(previewEgl)
            previewEgl = EGL14.EGL_NO_SURFACE
        }
        boundPreviewSurface = null
        renderer.clearPreviewFrame()
    }

    /**
     * Posted so a renderer callback from any thread lands its redraw on the GL thread.
     */
    internal fun requestRender() = postGl { scheduleFrame(delayMs = 0) }

    /**
     * At most one frame is pending: a burst of setters collapses into one draw, and a delay-0
     * request replaces a pending 16 ms one.
     */
    private fun scheduleFrame(delayMs: Long) {
        if (released) return
        handler.removeCallbacks(frameRunnable)
        handler.postDelayed(frameRunnable, delayMs)
    }

    private fun drawFrame() {
        val core = egl ?: return
        try {
            if (previewEgl != EGL14.EGL_NO_SURFACE) {
                core.makeCurrent(previewEgl)
                renderer.renderFrame(true)
                // A false return means preview failed — do not keep swapping an invalid surface.
                if (!core.swapBuffers(previewEgl)) {
                    Log.w(TAG, "preview swap failed; detaching preview surface")
                    releasePreviewEgl(core)
                    return
                }
                // Latched only after a successful swap, so drawnPreviewFrame reflects what reached
                // the screen.
                renderer.latchPreviewFrame()
            } else {
                // Without a preview the frame still renders against the pbuffer, so the encoder
                // target and transitions keep advancing.
                core.makeCurrentPbuffer()
                renderer.renderFrame(false)
            }
        } catch (e: Exception) {
            // The frame is skipped, but frameRunnable still reschedules afterwards, so one bad
            // frame does not stop the loop.
            Log.w(TAG, "drawFrame error", e)
        }
    }

    /** Applied on the GL thread so it can't race a mid-flight [drawFrame]. */
    fun setDualMode(dual: Boolean) {
        postGl { renderer.setDualMode(dual); scheduleFrame(0) }
    }

    fun setMainFeed(slot: Int) {
        postGl { renderer.setMainFeed(slot); scheduleFrame(0) }
    }

    fun beginTransition(spec: TransitionSpec) {
        postGl { renderer.beginTransition(spec); scheduleFrame(0) }
    }

    /**
     * These renderer setters run on the caller's thread; only the redraw is posted to the GL
     * thread.
     */
    fun setInsetCorner(corner: InsetCorner) { renderer.setInsetCorner(corner); requestRender() }
    fun setInsetShape(shape: InsetShape) { renderer.setInsetShape(shape); requestRender() }
    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) {
        renderer.setInsetMargins(horizontalPx, verticalPx)
        requestRender()
    }

    /** Inset size as a fraction of the canvas side. */
    fun setInsetSizeFraction(fraction: Float) { renderer.setInsetSizeFraction(fraction); requestRender() }

    fun setBorderStyle(style: BorderRenderStyle) { renderer.setBorderStyle(style); requestRender() }

    fun setConfiguredOutputSize(width: Int, height: Int) {
        renderer.setConfiguredOutputSize(width, height); requestRender()
    }

    /** Latest latched on-screen frame. */
    fun drawnPreviewFrame(): DrawnPreviewFrame = renderer.drawnPreviewFrame()

    /** Inset-box rect owned by the renderer. */
    fun insetScreenRect(): InsetScreenRect = renderer.insetScreenRect()

    fun setFillLight(on: Boolean, colorArgb: Int = 0xFFFFFFFF.toInt()) {
        renderer.setFillLight(on, colorArgb); requestRender()
    }

    /** Switch to / leave the privacy scene. */
    fun setPrivacyActive(active: Boolean) {
        renderer.setPrivacyActive(active); requestRender()
    }

    /** Text drawn by the privacy scene. */
    fun setPrivacyText(text: String) { renderer.setPrivacyText(text); requestRender() }

    /** The app theme, which the privacy scene follows. */
    fun setThemeMode(mode: ThemeMode) { renderer.setThemeMode(mode); requestRender() }

    /** Per-slot rotation and mirroring. */
    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) {
        renderer.setOrientation(slot, rotationDegrees, mirror); requestRender()
    }

    /**
     * No redraw is requested here.
     */
    fun setWatchdogEnabled(enabled: Boolean) { renderer.setWatchdogEnabled(enabled) }

    fun setEncoderTarget(surface: Surface, width: Int, height: Int) {
        postGl {
            if (released) return@postGl
            // Repeating the same Surface (by identity) and size is a no-op, so the renderer's
            // target is not rebuilt.
            val sameTarget = surface === boundEncoderSurface &&
                hasEncoderTarget &&
                width == boundEncoderWidth &&
                height == boundEncoderHeight
            if (sameTarget) return@postGl
            renderer.setEncoderTarget(
                surface,
                width, height,
            )
            boundEncoderSurface = surface
            boundEncoderWidth = width
            boundEncoderHeight = height
            hasEncoderTarget = true
            scheduleFrame(delayMs = 0)
        }
    }

    /**
     * No frame is scheduled; the loop stops on its own once no preview or transition remains.
     */
    fun clearEncoderTarget() {
        postGl {
            renderer.clearEncoderTarget()
            hasEncoderTarget = false
            boundEncoderSurface = null
            boundEncoderWidth = 0
            boundEncoderHeight = 0
        }
    }

    /**
     * Clears the EGL encoder target and waits for the GL thread to finish the clear operation,
     * so the encoder surface is no longer in use by EGL when this returns true.
     */
    fun clearEncoderTargetAndWait(): Boolean {
        // requestStopTee runs on the caller's thread before the clear is queued.
        renderer.requestStopTee()
        val done = CountDownLatch(1)
        // handler.post rather than postGl, so the clear still runs after release() as long as the
        // looper has not quit.
        val posted = handler.post {
            renderer.clearEncoderTarget()
            hasEncoderTarget = false
            boundEncoderSurface = null
            boundEncoderWidth = 0
            boundEncoderHeight = 0
            done.countDown()
        }
        if (!posted) return true // GL thread already stopped, so the target is cleared.
        return try {
            // false after 250 ms without the clear having run; true means the GL thread finished
            // it.
            done.await(QUIESCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt()
            false
        }
    }

    fun release() {
        if (released) return
        // Set before posting, so postGl and scheduleFrame refuse new work and already queued
        // lambdas that check it return early.
        released = true
        // Post the teardown to the same GL thread so it can't race a mid-flight drawFrame.
        handler.post {
            handler.removeCallbacks(frameRunnable)
            // Order: preview surface first, then renderer GL objects while the context still
            // exists, then the EGL core itself.
            egl?.let { core -> releasePreviewEgl(core); renderer.release(); core.release() }
            egl = null
            // quitSafely runs messages already due, then stops; later handler.post calls return
            // false.
            renderThread.quitSafely()
        }
    }

    private companion object {
        const val TAG = "MeldeNorStream"
        /**
         * 1000 / 16 = 62.5 draws per second at most, ignoring draw time.
         */
        const val FRAME_INTERVAL_MS = 16L // 60 fps
        /**
         * Upper bound on how long clearEncoderTargetAndWait blocks its caller.
         */
        const val QUIESCE_TIMEOUT_MS = 250L
    }
}
