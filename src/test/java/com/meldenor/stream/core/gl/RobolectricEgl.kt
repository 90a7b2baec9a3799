package com.meldenor.stream.core.gl

import android.opengl.EGL14
import android.opengl.EGLSurface
import org.robolectric.util.ReflectionHelpers

/** EGL14's constants come from native class init, which Robolectric skips: sets the one CompositorEngine reads. */
fun setEglNoSurface() {
    EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(
        EGLSurface::class.java, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L),
    )
}
