/*
 * Default filter intensity and lenient parsing of stored filter names into a CameraFilter.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.CameraFilter

/** Default filter mix intensity. */
const val FILTER_INTENSITY_DEFAULT = 1f

fun parseCameraFilter(raw: String?): CameraFilter {
    if (raw == null) return CameraFilter.NONE
    // valueOf needs the exact, case-sensitive constant name; anything else yields NONE.
    return try {
        CameraFilter.valueOf(raw)
    } catch (_: Throwable) {
        CameraFilter.NONE
    }
}
