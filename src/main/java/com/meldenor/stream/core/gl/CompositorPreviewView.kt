package com.meldenor.stream.core.gl

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * The compositor preview SurfaceView. It exposes the camera-binding hand-off, twin-view toggling,
 * transitions and insets by forwarding everything into a [CompositorEngine].
 *
 * The GL work (camera updateTexImage + draw) runs on the engine's GL thread, not this view's
 * surface callbacks.
 */
class CompositorPreviewView(
    context: Context,
    private val engine: CompositorEngine,
) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this) // surfaceChanged carries the real (settled) dimensions
    }

    // surfaceCreated intentionally does nothing: surfaceChanged always fires right after it and
    // attaches with the authoritative size.
    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    // surfaceChanged fires after every surfaceCreated and on size changes.
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A resize that keeps the same Surface object keeps the engine's EGL window surface and
        // only updates the size.
        engine.setPreview(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Returns once the GL thread has released the window surface, as the holder requires.
        engine.clearPreview()
    }

    /** Forwards the listener and starts the GL loop. */
    fun setOnSurfacesReady(listener: (PreviewSurface, PreviewSurface) -> Unit) {
        // The listener is registered before start so it is in place when GL init runs; calling
        // this again replaces it, and the second start does nothing.
        engine.setOnSurfacesReady(listener)
        // Until this runs, egl is null and surfaceChanged's setPreview is dropped, so a surface
        // that is already there is bound again once GL init is queued.
        engine.start()
        if (holder.surface?.isValid == true) {
            engine.setPreview(holder.surface, holder.surfaceFrame.width(), holder.surfaceFrame.height())
        }
    }

    fun setDualMode(dual: Boolean) = engine.setDualMode(dual)

    fun setMainFeed(slot: Int) = engine.setMainFeed(slot)

    fun drawnPreviewFrame(): DrawnPreviewFrame = engine.drawnPreviewFrame()

    fun insetScreenRect(): InsetScreenRect = engine.insetScreenRect()

    fun beginTransition(spec: TransitionSpec) = engine.beginTransition(spec)

    fun setInsetCorner(corner: InsetCorner) = engine.setInsetCorner(corner)

    fun setInsetShape(shape: InsetShape) = engine.setInsetShape(shape)

    fun setLut(packed: PackedLut?) = engine.setLut(packed)

    fun setLutIntensity(intensity: Float) = engine.setLutIntensity(intensity)

    fun setFilter(filter: CameraFilter) = engine.setFilter(filter)

    fun setFilterIntensity(intensity: Float) = engine.setFilterIntensity(intensity)

    fun setInsetMargins(horizontalPx: Int, verticalPx: Int) = engine.setInsetMargins(horizontalPx, verticalPx)

    fun setBorderStyle(style: BorderRenderStyle) = engine.setBorderStyle(style)

    fun setFillLight(on: Boolean, colorArgb: Int = 0xFFFFFFFF.toInt()) =
        engine.setFillLight(on, colorArgb)

    fun setOrientation(slot: Int, rotationDegrees: Int, mirror: Boolean) =
        engine.setOrientation(slot, rotationDegrees, mirror)

    fun setWatchdogEnabled(enabled: Boolean) = engine.setWatchdogEnabled(enabled)

    fun setEncoderTarget(surface: Surface, width: Int, height: Int) =
        engine.setEncoderTarget(surface, width, height)

    /**
     * Returns before the GL thread has cleared the target.
     */
    fun clearEncoderTarget() = engine.clearEncoderTarget()

    override fun onDetachedFromWindow() {
        // The engine owns preview/GL teardown; it is not released from a View detach, so a
        // re-attached view can bind to the still-live compositor.
        super.onDetachedFromWindow()
    }
}
