/*
 * Orders cameras by ascending horizontal field of view; a null FOV counts as Int.MAX_VALUE,
 * sorting last.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.common.CameraInfo

internal class HorizontalFovComparator : Comparator<CameraInfo> {
    override fun compare(a: CameraInfo, b: CameraInfo): Int {
        val x = a.horizontalFovDegrees ?: Int.MAX_VALUE
        val y = b.horizontalFovDegrees ?: Int.MAX_VALUE
        return x.compareTo(y)
    }
}
