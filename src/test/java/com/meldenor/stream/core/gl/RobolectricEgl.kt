package com.meldenor.stream.core.gl

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

/** EGL14's constants come from native class init, which Robolectric skips: sets the one CompositorEngine reads. */
fun setEglNoSurface() {
    EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(
        EGLSurface::class.java, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L),
    )
}

/** Robolectric's holder has no Surface: the view gets one and is told its size, as the window would. */
fun CompositorPreviewView.giveSurface(width: Int, height: Int): SurfaceHolder {
    val surface = Surface(SurfaceTexture(false))
    val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        override fun getSurface() = surface
        override fun getSurfaceFrame() = Rect(0, 0, width, height)
    }
    ReflectionHelpers.setField(Shadow.extract<ShadowSurfaceView>(this), "fakeSurfaceHolder", holder)
    holder.addCallback(this)
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
    return holder
}
