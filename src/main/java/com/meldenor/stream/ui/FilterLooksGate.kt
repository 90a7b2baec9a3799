/*
 * Picks the camera filter to apply: the selected filter while looks are enabled, otherwise the
 * NONE filter.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.settings.FilterSelection

internal class FilterLooksGate : suspend (FilterSelection, Boolean) -> CameraFilter {

    override suspend fun invoke(selection: FilterSelection, enabled: Boolean): CameraFilter {
        return if (enabled) selection.filter else CameraFilter.NONE
    }

}
