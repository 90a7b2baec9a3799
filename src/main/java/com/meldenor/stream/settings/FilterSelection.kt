package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.CameraFilter

/** Camera filter choice together with its mix intensity. */
data class FilterSelection(
    val filter: CameraFilter = CameraFilter.NONE,
    val intensity: Float = FILTER_INTENSITY_DEFAULT,
)
