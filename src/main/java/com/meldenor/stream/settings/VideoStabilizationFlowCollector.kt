/*
 * Emits the video stabilization flag from each preference snapshot; unlike the screen and uptime
 * flags, an unset key gives false.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class VideoStabilizationFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[AppSettingsStore.KEY_VIDEO_STABILIZATION] ?: false)
    }
}
