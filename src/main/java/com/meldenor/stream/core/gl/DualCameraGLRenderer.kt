package com.meldenor.stream.core.gl

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.Surface
import com.meldenor.stream.settings.ThemeMode
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * STAND-IN for the GPU compositor, which can't run here: it draws nothing and issues no GL calls.
 * It takes every call [CompositorEngine] makes and keeps the state it is given (layout, border,
 * LUT, filter, privacy, fill light, orientation, transitions, output size, encoder target, web
 * overlays). It hands out real input surfaces for the two camera feeds and for each web overlay,
 * and answers what callers read back from its state: the inset's screen rect from the layout,
 * whether a transition runs, the geometry of the last latched preview frame.
 */
class DualCameraGLRenderer(private val requestRender: () -> Unit) {

    var onSurfacesReady: ((Surface, (Int, Int) -> Unit, Surface, (Int, Int) -> Unit) -> Unit)? = null
    var onWebOverlaySurfaceReady: ((id: String, surface: Surface, widthPx: Int, heightPx: Int, generation: Int) -> Unit)? = null

    private class Feed(val texture: SurfaceTexture, val surface: Surface)

    private class WebOverlay(
        val xFrac: Float,
        val yFrac: Float,
        val widthPx: Int,
        val heightPx: Int,
        val zOrder: Int,
        val drawsOnPreview: Boolean,
        val drawsOnEncoder: Boolean,
        val generation: Int,
        val texture: SurfaceTexture,
        val surface: Surface,
    )

    private val feeds = ArrayList<Feed>(2)
    private val webOverlays = HashMap<String, WebOverlay>()

    @Volatile private var created = false
    @Volatile private var viewWidth = 0
    @Volatile private var viewHeight = 0
    @Volatile private var outputWidth = 0
    @Volatile private var outputHeight = 0

    @Volatile private var dualMode = false
    @Volatile private var mainSlot = 0
    @Volatile private var insetCorner = InsetCorner.BOTTOM_RIGHT
    @Volatile private var insetShape = InsetShape.FILL
    @Volatile private var insetMarginH = 0
    @Volatile private var insetMarginV = 0
    @Volatile private var insetSizeFraction = DEFAULT_INSET_SIZE_FRACTION
    @Volatile private var borderStyle = BorderRenderStyle()

    @Volatile private var lut: PackedLut? = null
    @Volatile private var lutIntensity = 1f
    @Volatile private var filter = CameraFilter.NONE
    @Volatile private var filterIntensity = 1f
    @Volatile private var fillLightOn = false
    @Volatile private var fillLightArgb = 0xFFFFFFFF.toInt()
    @Volatile private var privacyActive = false
    @Volatile private var privacyText = ""
    @Volatile private var themeMode = ThemeMode.SYSTEM
    private val rotationDegrees = IntArray(2)
    private val mirrored = BooleanArray(2)
    @Volatile private var watchdogEnabled = false

    @Volatile private var transition: TransitionSpec? = null
    @Volatile private var transitionStartMs = 0L

    @Volatile private var encoderSurface: Surface? = null
    @Volatile private var encoderWidth = 0
    @Volatile private var encoderHeight = 0
    @Volatile private var teeStopRequested = false

    @Volatile private var latched = DrawnPreviewFrame()
    private var frameSequence = 0L

    /** True while a transition's animation time has not run out. */
    val isTransitioning: Boolean
        get() = transition != null && SystemClock.uptimeMillis() - transitionStartMs < TRANSITION_MS

    /** Makes the two camera feeds' input surfaces and hands them out. */
    fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        if (feeds.isEmpty()) {
            repeat(2) {
                val texture = SurfaceTexture(false)
                texture.setOnFrameAvailableListener { requestRender() }
                feeds += Feed(texture, Surface(texture))
            }
        }
        created = true
        val (a, b) = feeds
        onSurfacesReady?.invoke(
            a.surface, { w, h -> a.texture.setDefaultBufferSize(w, h) },
            b.surface, { w, h -> b.texture.setDefaultBufferSize(w, h) },
        )
    }

    fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    /** Draws nothing; ends a transition whose time has run out. */
    fun renderFrame(toPreview: Boolean) {
        if (transition != null && !isTransitioning) transition = null
    }

    /** Records the geometry of the frame just swapped to screen. */
    fun latchPreviewFrame() {
        val (left, top, width, height) = contentRect()
        latched = DrawnPreviewFrame(
            viewWidth, viewHeight,
            left.toInt(), top.toInt(), width.toInt(), height.toInt(),
            ++frameSequence,
        )
    }

    fun clearPreviewFrame() {
        latched = DrawnPreviewFrame()
    }

    fun drawnPreviewFrame(): DrawnPreviewFrame = latched

    /**
     * The inset's box in view pixels while dual mode is on and a view size is known. The inset
     * takes [insetSizeFraction] of the canvas on each side (a circle the shorter one), sits in
     * [insetCorner] with the margins in canvas pixels, and scales with the canvas into the view.
     */
    fun insetScreenRect(): InsetScreenRect {
        if (!dualMode || viewWidth <= 0 || viewHeight <= 0) return InsetScreenRect.UNSET
        val (left, top, width, height) = contentRect()
        val scale = width / canvasWidth()
        var w = width * insetSizeFraction
        var h = height * insetSizeFraction
        if (insetShape == InsetShape.CIRCLE) {
            w = minOf(w, h)
            h = w
        }
        val mh = insetMarginH * scale
        val mv = insetMarginV * scale
        val x = when (insetCorner) {
            InsetCorner.TOP_LEFT, InsetCorner.BOTTOM_LEFT -> left + mh
            InsetCorner.TOP_RIGHT, InsetCorner.BOTTOM_RIGHT -> left + width - mh - w
        }
        val y = when (insetCorner) {
            InsetCorner.TOP_LEFT, InsetCorner.TOP_RIGHT -> top + mv
            InsetCorner.BOTTOM_LEFT, InsetCorner.BOTTOM_RIGHT -> top + height - mv - h
        }
        return InsetScreenRect(x, y, x + w, y + h)
    }

    private fun canvasWidth(): Float = (if (outputWidth > 0) outputWidth else viewWidth).toFloat()

    private fun canvasHeight(): Float = (if (outputHeight > 0) outputHeight else viewHeight).toFloat()

    /** The canvas fitted and centred in the view: left, top, width, height. */
    private fun contentRect(): FloatArray {
        if (viewWidth <= 0 || viewHeight <= 0) return FloatArray(4)
        val scale = minOf(viewWidth / canvasWidth(), viewHeight / canvasHeight())
        val w = canvasWidth() * scale
        val h = canvasHeight() * scale
        return floatArrayOf((viewWidth - w) / 2f, (viewHeight - h) / 2f, w, h)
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
        val old = webOverlays[id]
        // A new overlay, or a new generation of one, gets a fresh surface; otherwise only the
        // placement changes, and a size change goes through resize.
        if (old == null || old.generation != generation) {
            old?.let { it.surface.release(); it.texture.release() }
            val texture = SurfaceTexture(false).apply { setDefaultBufferSize(wCanvasPx, hCanvasPx) }
            texture.setOnFrameAvailableListener { requestRender() }
            val overlay = WebOverlay(
                xFrac, yFrac, wCanvasPx, hCanvasPx, zOrder, drawsOnPreview, drawsOnEncoder,
                generation, texture, Surface(texture),
            )
            webOverlays[id] = overlay
            onWebOverlaySurfaceReady?.invoke(id, overlay.surface, wCanvasPx, hCanvasPx, generation)
            return
        }
        webOverlays[id] = WebOverlay(
            xFrac, yFrac, old.widthPx, old.heightPx, zOrder, drawsOnPreview, drawsOnEncoder,
            generation, old.texture, old.surface,
        )
        if (old.widthPx != wCanvasPx || old.heightPx != hCanvasPx) resizeWebOverlay(id, wCanvasPx, hCanvasPx, generation)
    }

    fun resizeWebOverlay(id: String, wCanvasPx: Int, hCanvasPx: Int, generation: Int) {
        val overlay = webOverlays[id] ?: return
        overlay.texture.setDefaultBufferSize(wCanvasPx, hCanvasPx)
        webOverlays[id] = WebOverlay(
            overlay.xFrac, overlay.yFrac, wCanvasPx, hCanvasPx, overlay.zOrder, overlay.drawsOnPreview, overlay.drawsOnEncoder,
            generation, overlay.texture, overlay.surface,
        )
        onWebOverlaySurfaceReady?.invoke(id, overlay.surface, wCanvasPx, hCanvasPx, generation)
    }

    fun removeWebOverlay(id: String) {
        webOverlays.remove(id)?.let { it.surface.release(); it.texture.release() }
    }

    fun clearWebOverlays() {
        webOverlays.keys.toList().forEach(::removeWebOverlay)
    }

    fun setLut(packed: PackedLut?) { lut = packed }

    fun setLutIntensity(intensity: Float) { lutIntensity = intensity }

    /** The stand-in has no GL limit to query; 0 until [onSurfaceCreated], as before GL init. */
    fun maxTextureSize(): Int = if (created) STAND_IN_MAX_TEXTURE_SIZE else 0

    fun setFilter(filter: CameraFilter) { this.filter = filter }

    fun setFilterIntensity(intensity: Float) { filterIntensity = intensity }

    fun setDualMode(dual: Boolean) { dualMode = dual }

    fun setMainFeed(slot: Int) { mainSlot = slot }

    fun beginTransition(spec: TransitionSpec) {
        transition = spec
        transitionStartMs = SystemClock.uptimeMillis()
    }

    fun setInsetCorner(corner: InsetCorner) { insetCorner = corner }

    fun setInsetShape(shape: InsetShape) { insetShape = shape }

    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) {
        insetMarginH = horizontalPx
        insetMarginV = verticalPx
    }

    fun setInsetSizeFraction(fraction: Float) { insetSizeFraction = fraction }

    fun setBorderStyle(style: BorderRenderStyle) { borderStyle = style }

    fun setConfiguredOutputSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    fun setFillLight(on: Boolean, colorArgb: Int) {
        fillLightOn = on
        fillLightArgb = colorArgb
    }

    fun setPrivacyActive(active: Boolean) { privacyActive = active }

    fun setPrivacyText(text: String) { privacyText = text }

    fun setThemeMode(mode: ThemeMode) { themeMode = mode }

    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) {
        this.rotationDegrees[slot] = rotationDegrees
        mirrored[slot] = mirror
    }

    fun setWatchdogEnabled(enabled: Boolean) { watchdogEnabled = enabled }

    fun setEncoderTarget(surface: Surface, width: Int, height: Int) {
        encoderSurface = surface
        encoderWidth = width
        encoderHeight = height
        teeStopRequested = false
    }

    fun clearEncoderTarget() {
        encoderSurface = null
        encoderWidth = 0
        encoderHeight = 0
    }

    /** Called off the GL thread ahead of [clearEncoderTarget]: stop feeding the encoder now. */
    fun requestStopTee() { teeStopRequested = true }

    fun release() {
        clearWebOverlays()
        feeds.forEach { it.surface.release(); it.texture.release() }
        feeds.clear()
        created = false
        clearEncoderTarget()
    }

    private companion object {
        const val TRANSITION_MS = 300L
        const val DEFAULT_INSET_SIZE_FRACTION = 0.3f
        const val STAND_IN_MAX_TEXTURE_SIZE = 4096
    }
}
